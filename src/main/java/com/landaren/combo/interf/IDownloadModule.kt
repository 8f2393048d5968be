/*
 * Empty marker type; implementing it requires no methods at all.
 */
package com.landaren.combo.interf

interface IDownloadModule
