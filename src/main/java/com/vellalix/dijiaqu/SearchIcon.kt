/*
 * Draws the standard Material search icon, with no content description, so accessibility services
 * skip it.
 */
package com.vellalix.dijiaqu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun SearchIcon() { Icon(Icons.Default.Search, null) }
