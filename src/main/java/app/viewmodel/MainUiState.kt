/*
 * Immutable UI state holding the current startup phase, which defaults to Idle.
 */
package app.viewmodel

data class MainUiState(val phase: StartupPhase = StartupPhase.Idle)
