package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.LoggerTemplate
import com.garvimex.theme.DS
import java.io.File

//region Template IO

@Composable
private fun noTemplatesText(isDark: Boolean) {
    Text(loc("Нет шаблонов", "No templates"),
        color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun templateDeleteIcon(
    file: File, tr: (String, String) -> String, displayName: String,
    savedTemplates: MutableState<List<Pair<String, File>>>, saveStatus: MutableState<String>
) {
    val onClick = remember(file, tr, displayName) {{
        file.delete()
        // The list is re-read from disk rather than filtered in memory, so it shows whatever files
        // actually remain after the delete.
        savedTemplates.value = LoggerTemplate.listTemplates()
        AuditLogger.log(AuditAction.TEMPLATE_DELETE, tr("Шаблон","Template") + ": $displayName")
        saveStatus.value = tr("Шаблон «","Template \"") + displayName + tr("» удалён","\" deleted")
    }}
    Box(
        Modifier.size(20.dp).background(DS.red600.copy(alpha = 0.12f),
            RoundedCornerShape(4.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text("×", color = DS.red600, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun ColumnScope.templateMenuItems(
    savedTemplates: MutableState<List<Pair<String, File>>>, isDark: Boolean,
    templateExpanded: MutableState<Boolean>, name: MutableState<String>, period: MutableState<String>,
    periodCustom: MutableState<String>, recType: MutableState<Int>, startType: MutableState<Int>,
    blinking: MutableState<Boolean>, tr: (String, String) -> String, periodOptions: List<Pair<String, Int>>,
    saveStatus: MutableState<String>
) {
    // With no templates, a single placeholder entry is shown whose only action is to close the
    // menu.
    if (savedTemplates.value.isEmpty()) {
        DropdownMenuItem(text = { noTemplatesText(isDark) }, onClick = { templateExpanded.value = false })
    }
    savedTemplates.value.forEach { (tplName, file) ->
        // Prefer the name stored in the template, fall back to the file-based name
        val template = LoggerTemplate.load(file)
        // A null template or a blank stored name falls back to the name from the file list, so
        // every entry gets a label.
        val displayName = template?.name?.takeIf { it.isNotBlank() } ?: tplName
        val onClick = remember(file, name, period, periodCustom, recType, startType, blinking, tr) {{
            // The file is read again at click time instead of reusing the template loaded for the
            // label, so the latest saved contents are applied. If the load returns null, nothing
            // is applied but the menu still closes.
            LoggerTemplate.load(file)?.let {
                applyTemplate(periodOptions, tr, name, period, periodCustom, recType, startType, blinking,
                    saveStatus, it)
            }
            templateExpanded.value = false
        }}
        DropdownMenuItem(
            text = { templateItemLabel(isDark, displayName) },
            onClick = onClick,
            trailingIcon = { templateDeleteIcon(file, tr, displayName, savedTemplates, saveStatus) },
            contentPadding = PaddingValues(12.dp, 2.dp)
        )
    }
}
//endregion
