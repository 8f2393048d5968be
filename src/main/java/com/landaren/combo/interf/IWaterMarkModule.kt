/*
 * Has no methods or properties; it only marks a type.
 */
package com.landaren.combo.interf

interface IWaterMarkModule
