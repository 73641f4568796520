/*
 * Key function that ignores its argument and always returns null.
 */
package com.selvalio.ags.ui.view

private object ItemsDefaultKey : Function1<Any?, Void?> {
  public override fun invoke(it: Any?): Void? = null
}
