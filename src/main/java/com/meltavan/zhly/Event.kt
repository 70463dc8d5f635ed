/*
 * Pairs a type string with optional payload data for event callbacks.
 */
package com.meltavan.zhly

data class Event(val type: String,val data:Any?)
