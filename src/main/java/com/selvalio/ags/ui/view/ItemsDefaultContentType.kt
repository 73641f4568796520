/*
 * Maps a list index to the content type of the item at that index.
 */
package com.selvalio.ags.ui.view

private class ItemsDefaultContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items.get(index))
}
