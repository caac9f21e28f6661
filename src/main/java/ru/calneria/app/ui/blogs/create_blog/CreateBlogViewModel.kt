/*
 * Keeps the create-blog form in private MutableStateFlows that are exposed read-only, caps lengths
 * on each edit, and submits through ApiEndpoints.blogCreate in viewModelScope. The UI edits
 * through the setters and then calls create; loading blocks double submits, and error holds a
 * Russian message that the next edit clears.
 */
package ru.calneria.app.ui.blogs.create_blog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints

/** Creates a blog. Name is required, up to 200 chars; description is optional, up to 2000 chars. */
class CreateBlogViewModel : ViewModel() {

  private val _name = MutableStateFlow("")
  val name: StateFlow<String> = _name.asStateFlow()

  private val _description = MutableStateFlow("")
  val description: StateFlow<String> = _description.asStateFlow()

  private val _loading = MutableStateFlow(false)
  val loading: StateFlow<Boolean> = _loading.asStateFlow()

  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?> = _error.asStateFlow()

  fun setName(value: String) {
    // take cuts longer input, e.g. a 250-char paste keeps the first 200.
    _name.value = value.take(NAME_MAX)
    if (_error.value != null) _error.value = null
  }

  fun setDescription(value: String) {
    _description.value = value.take(DESC_MAX)
    if (_error.value != null) _error.value = null
  }

  fun create(onCreated: (String) -> Unit) {
    if (_loading.value) return
    // Only whitespace counts as empty, so "   " is rejected locally without a request.
    val nameTrim = _name.value.trim()
    if (nameTrim.isEmpty()) {
      _error.value = "Введите название блога"
      return
    }
    _loading.value = true
    _error.value = null
    viewModelScope.launch {
      try {
        // Blank descriptions are sent as null rather than an empty string.
        val desc = _description.value.trim().takeIf { it.isNotEmpty() }
        val blogKey = ApiEndpoints.blogCreate(nameTrim, desc)
        _loading.value = false
        onCreated(blogKey)
      } catch (e: Exception) {
        _loading.value = false
        // The exception message is treated as a server error code.
        _error.value = mapError(e.message)
      }
    }
  }

  private fun mapError(code: String?): String = when (code) {
    "BLOG_NAME_EMPTY" -> "Введите название блога"
    "BLOG_NAME_TOO_LONG" -> "Название не должно превышать 200 символов"
    "BLOG_DESCRIPTION_TOO_LONG" -> "Описание не должно превышать 2000 символов"
    "BLOG_NAME_TAKEN" -> "Название уже занято, выберите другое"
    "BLOG_LIMIT_REACHED" -> "Достигнут лимит блогов на аккаунт"
    // An exception without a message gets the generic failure text; unknown codes are shown raw
    // after the prefix.
    null -> "Не удалось создать блог"
    else -> "Ошибка: $code"
  }

  companion object {
    const val NAME_MAX = 200
    const val DESC_MAX = 2000
  }
}
