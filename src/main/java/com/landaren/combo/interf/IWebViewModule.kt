/*
 * Empty interface, usable only as a type to implement or cast to.
 */
package com.landaren.combo.interf

interface IWebViewModule
