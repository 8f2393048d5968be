/*
 * A member-less interface, so implementing it adds no obligations.
 */
package com.landaren.combo.interf

interface IShareModule
