/*
 * Has no members, so any class can implement it without providing anything.
 */
package com.landaren.combo.interf

interface IAttributionModule
