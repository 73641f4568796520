package com.selvalio.ags.ui.view

// `contentType` mặc định của `items`: luôn trả về null.
private object ItemsDefaultNullType : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
