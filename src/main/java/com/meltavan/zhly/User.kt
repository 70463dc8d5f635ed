/*
 * The logged-in hotel account, filled from the LOGIN reply.
 */
package com.meltavan.zhly

data class User(
    var token: String,
    var lvbm: String,
    var lvmc: String,
    var phone: String,
    var xm: String,
    var hylx: String,
    var latitude: String,
    var longitude: String,
)
