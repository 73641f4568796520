/*
 * Turns a list index into the key of the item at that index.
 */
package com.selvalio.ags.ui.view

private class ItemsDefaultKeyIndex(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items.get(index))
}
