/*
 * Loads the current user's support tickets through ApiEndpoints and publishes them, sorted in the
 * chosen order, through StateFlows alongside loading and error state. The unsorted response is
 * kept so setSort can reorder it without another request. Top-level helpers classify a ticket by
 * which of its timestamps are set.
 */
package ru.calneria.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.SupportTicketModel

class SupportTicketsViewModel : ViewModel() {
  private val _tickets = MutableStateFlow<List<SupportTicketModel>>(emptyList())
  val tickets: StateFlow<List<SupportTicketModel>> = _tickets.asStateFlow()

  private val _loading = MutableStateFlow(false)
  val loading: StateFlow<Boolean> = _loading.asStateFlow()

  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?> = _error.asStateFlow()

  private val _sort = MutableStateFlow(SupportSort.CREATED_DESC)
  val sort: StateFlow<SupportSort> = _sort.asStateFlow()

  /**
   * Empty until load succeeds, so calling setSort before then publishes an empty list.
   */
  private var raw: List<SupportTicketModel> = emptyList()

  fun load() {
    viewModelScope.launch {
      _loading.value = true
      _error.value = null
      try {
        raw = ApiEndpoints.supportUserListMyTickets()
        _tickets.value = applySort(raw, _sort.value)
      } catch (e: Exception) {
        // An exception with no message still sets a non-null error.
        _error.value = e.message ?: "UNKNOWN"
      } finally {
        _loading.value = false
      }
    }
  }

  fun setSort(s: SupportSort) {
    _sort.value = s
    _tickets.value = applySort(raw, s)
  }

  private fun applySort(list: List<SupportTicketModel>, s: SupportSort): List<SupportTicketModel> {
    return when (s) {
      // Timestamps are compared as strings; a missing one becomes "" and so sorts last in
      // descending order.
      SupportSort.CREATED_DESC -> list.sortedByDescending { it.createdAt ?: "" }
      SupportSort.LAST_MESSAGE_DESC -> list.sortedByDescending { it.lastMessageAt ?: it.createdAt ?: "" }
      // False sorts before true, so open tickets come first, newest first within each group.
      SupportSort.STATUS_OPEN_FIRST -> list.sortedWith(
        compareBy<SupportTicketModel> { ticketIsClosed(it) }
          .thenByDescending { it.createdAt ?: "" }
      )
    }
  }
}

// The most advanced stage wins: audited, then closed, then closed at first line.
fun ticketStage(t: SupportTicketModel): SupportStage {
  return when {
    !t.auditedAt.isNullOrBlank() -> SupportStage.AUDITED
    !t.closedAt.isNullOrBlank() -> SupportStage.CLOSED
    !t.l1ClosedAt.isNullOrBlank() -> SupportStage.L1_CLOSED
    else -> SupportStage.OPEN
  }
}

/**
 * Only closedAt counts, so a ticket whose stage is L1_CLOSED is still open here.
 */
fun ticketIsClosed(t: SupportTicketModel): Boolean = !t.closedAt.isNullOrBlank()
