package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.logging.AppLogger
import java.awt.Desktop
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Plain Swing file choosers; every picker gives null when the user cancels.

private fun dialogText(ru: String, en: String): String =
    if (UiLanguagePrefs.language() == AppLanguage.EN) en else ru

private fun eclFilter() = FileNameExtensionFilter(dialogText("Параметры прибора (*.ecl)", "Device settings (*.ecl)"), "ecl")

/** Save chooser with [suggested] preselected; the extension is added when the typed name lacks it. */
private fun chooseSaveFile(suggested: String, ext: String, title: String, filter: FileNameExtensionFilter): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = filter
        selectedFile = File(currentDirectory, suggested)
    }
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val f = chooser.selectedFile ?: return null
    return if (f.name.endsWith(".$ext", ignoreCase = true)) f else File(f.parentFile, "${f.name}.$ext")
}

/** Shows the .ecl open chooser after the current UI event and hands the choice to [onResult]. */
fun pickOpenEclFileAsync(onResult: (File?) -> Unit) {
    SwingUtilities.invokeLater {
        val chooser = JFileChooser().apply {
            dialogTitle = dialogText("Открыть файл .ecl", "Open .ecl file")
            fileFilter = eclFilter()
        }
        val picked = if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        onResult(picked)
    }
}

/** Modal .ecl save chooser, called from a click handler. */
fun pickSaveEclFile(suggested: String): File? =
    chooseSaveFile(suggested, "ecl", dialogText("Сохранить в файл .ecl", "Save to .ecl file"), eclFilter())

/** Report save chooser; [description] is the dialog title, [defaultExt] the file type. */
suspend fun pickSaveReportFile(suggested: String, defaultExt: String, description: String): File? =
    withContext(Dispatchers.Main) {
        chooseSaveFile(suggested, defaultExt, description, FileNameExtensionFilter("*.$defaultExt", defaultExt))
    }

/** Opens a written report in the system's viewer; a failure is only logged. */
fun File.tryOpenExportedReport() {
    try {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(this)
        }
    } catch (e: Exception) {
        AppLogger.warn("Export", "cannot open $path", e)
    }
}

@JvmName("tryOpenExportedReportFile")
fun tryOpenExportedReport(file: File) = file.tryOpenExportedReport()
