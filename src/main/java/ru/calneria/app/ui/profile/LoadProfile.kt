/*
 * Fetches a user's profile, parses its "profile" JSON object field by field into a UserProfile,
 * and returns the profile, the relationship and any error message together. The private loader
 * writes its results into MutableState holders. loadProfileData creates fresh holders, waits for
 * the loader to finish, then reads them back, so callers never see partial state.
 */
package ru.calneria.app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.UserProfile
import ru.calneria.app.transport.TransportManager

private suspend fun loadProfile(
    userId: String, displayName: String,
    isLoading: MutableState<Boolean>, relationship: MutableState<String?>,
    profile: MutableState<UserProfile?>, error: MutableState<String?>
) {
    isLoading.value = true
    try {
        val resp = TransportManager.api.getUserProfile(userId)
        // When the response has no profile object, this returns early with no error set, so all
        // three results stay null; finally still clears the loading flag.
        val p = resp["profile"]?.jsonObject ?: return
        // Gives null both for a missing key and for a JSON null. A nested object or array here
        // makes jsonPrimitive throw, which lands in the generic catch as an error message.
        fun s(key: String) = p[key]?.jsonPrimitive?.contentOrNull
        relationship.value = s("relationship")
        // The server's phone fills both phone fields; displayName is only a fallback.
        profile.value = UserProfile(
            id = s("id") ?: "",
            phone = s("phone"),
            displayName = s("display_name") ?: displayName,
            nickname = s("nickname"),
            statusText = s("status_text"),
            firstName = s("first_name"),
            lastName = s("last_name"),
            patronymic = s("patronymic"),
            about = s("about"),
            profilePhone = s("phone"),
            country = s("country"),
            birthDate = s("birth_date"),
            gender = s("gender"),
            avatarId = s("avatar_id"),
            relationship = relationship.value,
        )
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a load error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: e.toString()
    } finally {
        isLoading.value = false
    }
}

/** Профиль, отношение к нему и ошибка загрузки — одним значением. */
internal class ProfileData(val profile: UserProfile?, val relationship: String?, val error: String?)

internal suspend fun loadProfileData(userId: String, displayName: String): ProfileData {
    val relationship = mutableStateOf<String?>(null)
    val profile = mutableStateOf<UserProfile?>(null)
    val error = mutableStateOf<String?>(null)
    /**
     * The loading flag is a throwaway holder, since nothing reads it after the call.
     */
    loadProfile(userId, displayName, mutableStateOf(true), relationship, profile, error)
    return ProfileData(profile.value, relationship.value, error.value)
}
