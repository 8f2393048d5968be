/*
 * Empty interface: it adds no members and serves only as a type.
 */
package com.landaren.combo.interf

interface IAdReportInternal
