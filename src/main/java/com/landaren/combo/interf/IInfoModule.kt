/*
 * Has no members, so it only names a type for casts.
 */
package com.landaren.combo.interf

interface IInfoModule
