/*
 * Builds a composition from the JSON and keeps only the first part of dungComposition's result.
 */
package com.selvalio.ags.ui.xvid

import androidx.media3.transformer.Composition

import org.json.JSONObject

suspend fun dungCompositionFirst(engine: AgsvEngine, da: JSONObject): Composition =
    engine.dungComposition(da).first
