/*
 * Holds fixed pieces of the HomePanel UI as composable lambdas kept in one object: labels and 18
 * dp icons for editing machine info, reordering, creating a project and removing a machine tab, a
 * white add-machine icon, and the buttons and question of a remove-tab confirmation. Each val is
 * built once, when the object is first used, so every caller gets the same lambda instance instead
 * of a new one on each recomposition. Apart from the Color lambda, each one checks the low bits of
 * its changed flags and the composer's skipping state. It then either draws its Text or Icon, or
 * tells the composer to keep the earlier output.
 */
@file:Suppress("NAME_SHADOWING", "UNCHECKED_CAST")

package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by HomePanel, created once and reused by every call site. Each lambda
 * skips its content when its inputs are unchanged and the composer allows skipping.
 */
internal object `ComposableSingletons$HomePanelKt` {

  /** Content lambda that receives a [Color]. */
  internal val `lambda$_1833929202`: (Color, Composer, Int) -> Unit =
      composableLambdaInstance(-1833929202, false, ComposableSingletonsHomePanelKt1())
          as (Color, Composer, Int) -> Unit

  /** Edit machine info label. */
  internal val `lambda$963031040`: (Composer, Int) -> Unit =
      composableLambdaInstance(963031040, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Content is drawn when the low two bits of $changed are anything but 0b10, or when the
          // composer is not skipping. For example, $changed = 0b11 draws, while $changed = 0b10
          // with skipping true goes to the else branch.
          Text(text = "Sửa thông tin máy")
        } else {
          // Keeps the output of this group from the last composition instead of running the
          // content again. That holds up because the label reads no input.
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Edit icon. */
  internal val `lambda$_510612003`: (Composer, Int) -> Unit =
      composableLambdaInstance(-510612003, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Passing null for contentDescription marks the icon as decorative, so accessibility
          // services do not announce it on its own.
          Icon(
              imageVector = Icons.Filled.Edit,
              contentDescription = null,
              modifier = Modifier.Companion.size(18.dp),
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Drag-to-reorder hint label. */
  internal val `lambda$1290989481`: (Composer, Int) -> Unit =
      composableLambdaInstance(1290989481, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          Text(text = "Kéo thả để sắp lại")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Drag-to-reorder hint icon. */
  internal val `lambda$_1835734458`: (Composer, Int) -> Unit =
      composableLambdaInstance(-1835734458, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Same 18 dp size and null description as the edit icon; only the image vector differs.
          Icon(
              imageVector = Icons.Filled.OpenWith,
              contentDescription = null,
              modifier = Modifier.Companion.size(18.dp),
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Create project label. */
  internal val `lambda$_1079928`: (Composer, Int) -> Unit =
      composableLambdaInstance(-1079928, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Same skip rule as the other no-argument lambdas; a constant string means nothing here
          // can change between compositions.
          Text(text = "Tạo dự án mới")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Create project icon. */
  internal val `lambda$1167163429`: (Composer, Int) -> Unit =
      composableLambdaInstance(1167163429, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          Icon(
              imageVector = Icons.Filled.CreateNewFolder,
              contentDescription = null,
              modifier = Modifier.Companion.size(18.dp),
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Remove-tab label in the error color. */
  internal val `lambda$_1293149337`: (Composer, Int) -> Unit =
      composableLambdaInstance(-1293149337, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // The error color is read from the MaterialTheme in effect where this lambda is
          // composed, so it follows the caller's theme rather than a fixed value.
          Text(
              text = "Bỏ tab máy này",
              color = MaterialTheme.colorScheme.error,
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Remove-tab icon tinted with the error color. */
  internal val `lambda$_124905980`: (Composer, Int) -> Unit =
      composableLambdaInstance(-124905980, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Tinted with the same theme error color as the remove-tab label, so the text and icon
          // stay matched if the theme changes.
          Icon(
              imageVector = Icons.Filled.RemoveCircle,
              contentDescription = null,
              modifier = Modifier.Companion.size(18.dp),
              tint = MaterialTheme.colorScheme.error,
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** White add-machine icon. */
  internal val `lambda$261551387`: (Composer, Int) -> Unit =
      composableLambdaInstance(261551387, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Unlike the other icons, this one has a description, so accessibility services announce
          // it. Its white tint is fixed and does not follow the theme.
          Icon(
              imageVector = Icons.Filled.Add,
              contentDescription = "Thêm máy tính",
              modifier = Modifier.Companion.size(18.dp),
              tint = Color.White,
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit

  /** Semi-bold remove-tab button label in the error color. */
  internal val `lambda$397423830`: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(397423830, false) {
          // The RowScope receiver lets this lambda serve as row-scoped button content, but the
          // body never uses it.
          `$this$TextButton`: RowScope,
          `$composer`: Composer,
          `$changed`: Int ->
        if (`$changed` and 0b10001 != 0b10000 || !`$composer`.skipping) {
          // With the receiver present, the mask is 0b10001, testing bit 0 and bit 4. For example,
          // $changed = 16 with skipping true skips, while 17 draws.
          Text(
              text = "Bỏ tab",
              color = MaterialTheme.colorScheme.error,
              fontWeight = FontWeight.Companion.SemiBold,
          )
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (RowScope, Composer, Int) -> Unit

  /** Cancel button label. */
  internal val `lambda$_546570988`: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-546570988, false) {
          `$this$TextButton`: RowScope,
          `$composer`: Composer,
          `$changed`: Int ->
        if (`$changed` and 0b10001 != 0b10000 || !`$composer`.skipping) {
          // Same skip rule as the remove-tab button label, with no color or weight override, so
          // the text takes its styling from its surroundings.
          Text(text = "Huỷ")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (RowScope, Composer, Int) -> Unit

  /** Remove-tab confirmation question. */
  internal val `lambda$1467585839`: (Composer, Int) -> Unit =
      composableLambdaInstance(1467585839, false) { `$composer`: Composer, `$changed`: Int ->
        if (`$changed` and 0b0011 != 0b0010 || !`$composer`.skipping) {
          // Plain question text with no styling, reusing the remove-tab wording with a question
          // mark added.
          Text(text = "Bỏ tab máy này?")
        } else {
          `$composer`.skipToGroupEnd()
        }
      } as (Composer, Int) -> Unit
}
