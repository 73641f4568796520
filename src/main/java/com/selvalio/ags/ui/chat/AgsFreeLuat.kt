/*
 * Holds one parsed rule; parseLuat fills hoa from "khong_hoa_thuong" and re from "la_regex".
 */
package com.selvalio.ags.ui.chat

data class AgsFreeLuat(val id: String, val mau: String, val hoa: Boolean, val re: Boolean)
