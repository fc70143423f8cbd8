package com.example.goibible.ui.theme

import androidx.compose.material3.*
import androidx.compose.runtime.Composable

// The app asks for no dynamic colour.
@Composable
fun GOIBibleTheme(darkTheme: Boolean, dynamicColor: Boolean, content: @Composable () -> Unit) =
    MaterialTheme(if (darkTheme) darkColorScheme() else lightColorScheme(), content = content)
