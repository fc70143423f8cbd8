package com.example.goibible.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val emptyContent: @Composable () -> Unit = {}

/**
 * RowScope receiver matches the Material3 button content slot, so these pass straight in.
 */
internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Same label as downloadDbOutlinedButtonText, but without RowScope it cannot be a button content
 * slot.
 */
internal val downloadDbText: @Composable () -> Unit = { Text("Download .db") }

internal val doneTextButton: @Composable RowScope.() -> Unit = { Text("Done") }

internal val pickDbFileButtonText: @Composable RowScope.() -> Unit = { Text("Pick .db file from storage") }

internal val downloadDbOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("Download .db") }

internal val downloadUrlLabel: @Composable () -> Unit = { Text("Download URL (.db)") }

internal val getButtonText: @Composable RowScope.() -> Unit = { Text("Get") }
