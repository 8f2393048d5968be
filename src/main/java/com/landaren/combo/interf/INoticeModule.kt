/*
 * Declares nothing; it exists only as a type name for implementations.
 */
package com.landaren.combo.interf

interface INoticeModule
