package ru.calneria.app.ui.docs.versions

/**
 * Локальный diff двух строк текста (LCS).
 *
 * Два режима:
 *
 *  - `char`: побуквенный diff. Каждый символ — отдельный токен.
 *  - любой другой: построчный diff. Текст режется по `\n`, каждая строка — токен,
 *    LCS оперирует строками.
 *
 * Результат — последовательность операций eq/add/del, соседние операции
 * одного типа склеены.
 *
 * Защита от тяжёлых inputs: если суммарное число токенов обоих текстов больше
 * 200000 или LCS-таблица больше 10 млн ячеек, возвращаем fallback: весь `a`
 * как один `del`, весь `b` как один `add`, без квадратичной LCS-таблицы.
 */
object DiffEngine {

    fun diff(a: String, b: String, mode: String): List<DiffOp> {
        val ta = tokenize(a, mode)
        val tb = tokenize(b, mode)
        val m = ta.size
        val n = tb.size

        // The table needs (m+1)×(n+1) ints, so this check runs before allocating it and bounds
        // both the token sum and the table size; in line mode the "\n" tokens count too.
        if (m + n > 200000 || m.toLong() * n > 10_000_000L) {
            return listOf(
                DiffOp("del", ta.joinToString("")),
                DiffOp("add", tb.joinToString("")),
            )
        }

        // LCS table — (m+1) × (n+1)
        val dp = Array(m + 1) { IntArray(n + 1) }
        // With an empty side the range is empty; two empty texts give an empty list.
        for (i in 1..m) {
            for (j in 1..n) {
                dp[i][j] = if (ta[i - 1] == tb[j - 1]) {
                    dp[i - 1][j - 1] + 1
                } else {
                    maxOf(dp[i - 1][j], dp[i][j - 1])
                }
            }
        }

        // Backtrack → ops в обратном порядке
        val ops = mutableListOf<DiffOp>()
        var i = m
        var j = n
        while (i > 0 && j > 0) {
            if (ta[i - 1] == tb[j - 1]) {
                ops.add(DiffOp("eq", ta[i - 1])); i--; j--
            } else if (dp[i - 1][j] >= dp[i][j - 1]) {
                ops.add(DiffOp("del", ta[i - 1])); i--
            } else {
                ops.add(DiffOp("add", tb[j - 1])); j--
            }
        }
        // Whatever one side has left after the other runs out is pure deletion or insertion.
        while (i > 0) { ops.add(DiffOp("del", ta[i - 1])); i-- }
        while (j > 0) { ops.add(DiffOp("add", tb[j - 1])); j-- }
        ops.reverse()

        // Merge соседних ops одного типа
        val merged = mutableListOf<DiffOp>()
        for (op in ops) {
            val last = merged.lastOrNull()
            if (last != null && last.op == op.op) {
                // Plain concatenation keeps the merged value equal to its tokens joined.
                merged[merged.size - 1] = DiffOp(last.op, last.value + op.value)
            } else {
                merged.add(op)
            }
        }
        return merged
    }

    /**
     * Char mode — каждый символ отдельный токен, включая пробел и перевод строки.
     * Line mode — токен = строка (без `\n`); каждый перевод строки идёт
     * отдельным токеном `"\n"`.
     */
    private fun tokenize(text: String, mode: String): List<String> {
        return if (mode == "char") {
            text.indices.map { text[it].toString() }
        } else {
            // line mode — split на строки, '\n' сохраняем как отдельные токены
            val out = mutableListOf<String>()
            val sb = StringBuilder()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                if (c == '\n') {
                    if (sb.isNotEmpty()) {
                        out.add(sb.toString())
                        sb.clear()
                    }
                    // Every newline becomes its own token, so concatenating all op values in order
                    // rebuilds both texts exactly, and blank lines appear as consecutive "\n"
                    // tokens.
                    out.add("\n")
                } else {
                    sb.append(c)
                }
                i++
            }
            if (sb.isNotEmpty()) out.add(sb.toString())
            out
        }
    }
}
