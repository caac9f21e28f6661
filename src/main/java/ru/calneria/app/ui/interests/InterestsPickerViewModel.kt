package ru.calneria.app.ui.interests

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.InterestTopicModel

/**
 * ViewModel выбора интересов пользователя или блога.
 *
 * Mode решает какой из двух путей вызывается при сохранении:
 * - USER → ApiEndpoints.interestsSetUser.
 * - BLOG → ApiEndpoints.blogSetInterests.
 *
 * Правила валидации:
 * - N ≥ 10 для USER.
 * - N ≤ 10 для BLOG.
 */
class InterestsPickerViewModel(
    val mode: Mode,
    /** Только для BLOG. Id блога, для которого выставляем интересы. */
    val blogId: String? = null,
    /** Опциональное восстановление ранее выбранного набора. */
    initialTopicIds: List<Int>? = null
) : ViewModel() {

    enum class Mode { USER, BLOG }

    private val _topics = MutableStateFlow<List<InterestTopicModel>>(emptyList())
    val topics: StateFlow<List<InterestTopicModel>> = _topics.asStateFlow()

    /** Текущий набор выбранных id в ранжированном порядке. */
    private val _selected = MutableStateFlow<List<Int>>(emptyList())
    val selected: StateFlow<List<Int>> = _selected.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    init {
        if (initialTopicIds != null) {
            // Ids are deduplicated because List minus drops only the first match, so a duplicate
            // would survive toggle and remove.
            _selected.value = initialTopicIds.distinct()
        }
        loadInitial()
    }

    private fun loadInitial() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                val list = ApiEndpoints.interestTopicsList()
                // Inactive topics are hidden, but selected ids may still reference them.
                _topics.value = list.filter { it.isActive }.sortedBy { it.sortOrder }
                // Для USER: подгружаем текущие выбранные интересы;
                // ошибка здесь не мешает показу каталога.
                if (mode == Mode.USER) {
                    try {
                        val current = ApiEndpoints.interestsListUser()
                        // An empty server list keeps any restored initialTopicIds; a non-empty one
                        // replaces them wholesale.
                        if (current.isNotEmpty()) _selected.value = current
                    } catch (e: Exception) {
                        // оставляем текущий выбор как есть
                    }
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось загрузить каталог тем"
            } finally {
                _loading.value = false
            }
        }
    }

    /** Переключает состояние выбранности темы. Сохраняет порядок добавления. */
    fun toggle(topicId: Int) {
        val current = _selected.value
        _selected.value = if (topicId in current) {
            // убираем с сохранением порядка оставшихся
            current - topicId
        } else {
            // добавляем в конец
            current + topicId
        }
    }

    /** Двигает тему вверх по рейтингу. */
    fun moveUp(topicId: Int) {
        val cur = _selected.value.toMutableList()
        val i = cur.indexOf(topicId)
        // This rejects both the top item (0) and an absent id (-1). For example, [5, 7, 9] with
        // moveUp(9) gives [5, 9, 7].
        if (i > 0) {
            cur.removeAt(i)
            cur.add(i - 1, topicId)
            _selected.value = cur
        }
    }

    /** Двигает тему вниз. */
    fun moveDown(topicId: Int) {
        val cur = _selected.value.toMutableList()
        val i = cur.indexOf(topicId)
        // An absent id (-1) and the last item are left unchanged.
        if (i >= 0 && i < cur.size - 1) {
            cur.removeAt(i)
            cur.add(i + 1, topicId)
            _selected.value = cur
        }
    }

    /** Удаляет тему из выбора. */
    fun remove(topicId: Int) {
        // This removes one occurrence, relying on the selection holding each id once.
        _selected.value = _selected.value - topicId
    }

    /** Возвращает текст ошибки валидации или null, если выбор корректен. */
    fun validate(): String? {
        val sz = _selected.value.size
        return when (mode) {
            // Exactly 10 passes in both modes, and BLOG accepts an empty selection.
            Mode.USER -> if (sz < 10) "Выберите минимум 10 тем (сейчас $sz)." else null
            Mode.BLOG -> if (sz > 10) "Не больше 10 тем для блога (сейчас $sz)." else null
        }
    }

    /** Отправка на сервер. */
    fun save() {
        val err = validate()
        if (err != null) {
            _error.value = err
            return
        }
        // Validation runs first, so an invalid tap shows its error even while a save is in flight.
        if (_saving.value) return
        _saving.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                when (mode) {
                    Mode.USER -> ApiEndpoints.interestsSetUser(_selected.value)
                    Mode.BLOG -> {
                        // The throw is caught below, so a missing blogId surfaces as "Не удалось
                        // сохранить: BLOG mode requires blogId" rather than crashing.
                        val bid = blogId ?: throw IllegalStateException("BLOG mode requires blogId")
                        ApiEndpoints.blogSetInterests(bid, _selected.value)
                    }
                }
                // Nothing in the code shown sets this back to false.
                _saved.value = true
            } catch (e: Exception) {
                _error.value = humanError(e.message.orEmpty())
            } finally {
                _saving.value = false
            }
        }
    }

    /**
     * The first substring match wins; an empty message yields the generic text with nothing after
     * the colon.
     */
    private fun humanError(code: String): String = when {
        code.contains("INTERESTS_TOO_FEW") -> "Выберите минимум 10 тем."
        code.contains("BLOG_FORBIDDEN") -> "Нет прав на изменение блога."
        code.contains("BLOG_NOT_FOUND") -> "Блог не найден."
        code.contains("BLOG_ID_INVALID") -> "Некорректный идентификатор блога."
        code.contains("AUTH_REQUIRED") -> "Сначала войдите в аккаунт."
        else -> "Не удалось сохранить: $code"
    }
}
