package com.selvalio.ags.ui.agent

/**
 * The menu currently open on a project row's header. Kept in one state slot rather than a
 * boolean each, so at most one of the menus is expanded at a time.
 */
enum class ProjectMenu { ADD, KEBAB, SORT }
