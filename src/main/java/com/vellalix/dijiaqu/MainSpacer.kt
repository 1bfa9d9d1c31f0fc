/*
 * Adds a fixed 15 dp vertical gap, usable only inside a lazy list item, to separate list entries.
 */
package com.vellalix.dijiaqu

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.MainSpacer() { Spacer(Modifier.height(15.dp)) }
