/*
 * Draws the waiting screen shown while the carrier lock check runs: a spinning progress indicator
 * above a bold title and a muted explanatory line, centred in a padded column. As an extension on
 * ColumnScope, it can only be called inside another Column's content, where it nests its own
 * column.
 */
package com.dalratix.androiddiagnostic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.AnalyzingContent() {
    // Arrangement.Top keeps the spinner and text grouped at the top inside the 26dp padding;
    // CenterHorizontally and TextAlign.Center keep wrapped lines centred.
    Column(
        modifier = Modifier.padding(26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No progress value is passed, so the indicator keeps spinning until the caller stops
        // showing this content.
        CircularProgressIndicator(
            color = MainActivity.Blue,
            strokeWidth = 4.dp,
            modifier = Modifier.size(62.dp)
        )
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = "Analyzing carrier lock status...",
            color = MainActivity.DarkText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Please wait while Acme Diagnostics checks your Android diagnostic result.",
            color = MainActivity.MutedText,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}
