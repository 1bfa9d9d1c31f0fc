/*
 * Shows one fixed line of text inside a row, for button content.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.DetailsTextButtonContent() { Text("pricewatch.example") }
