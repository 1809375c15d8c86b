/*
 * Names the three backup choices: file export, QR export and file import.
 */
package ru.valrorix.rpmobile.ui.screens

enum class BackupAction { EXPORT_FILE, EXPORT_QR, IMPORT_FILE }
