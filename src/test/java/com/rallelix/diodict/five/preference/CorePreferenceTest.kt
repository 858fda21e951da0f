package com.rallelix.diodict.five.preference

import com.rallelix.diodict.five.preference.CorePreference.PreferenceKey
import com.rallelix.diodict.five.view.helper.DioTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorePreferenceTest {
    @After
    fun tearDown() {
        // The preferences outlive a test (CorePreference keeps its SharedPreferences): back to the defaults.
        CorePreference.set(PreferenceKey.THEME, DioTheme.WHITE.ordinal)
        CorePreference.set(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK, false)
        CorePreference.set(PreferenceKey.LAST_DICT_ENGINE_VERSION, "")
    }

    @Test
    fun valuesComeBackAsSetAndDefaultsBeforeThat() {
        assertEquals(DioTheme.WHITE.ordinal, CorePreference.get(PreferenceKey.THEME))
        assertEquals(16, CorePreference.get(PreferenceKey.WEB_VIEW_FONT_SIZE))
        assertEquals(true, CorePreference.get(PreferenceKey.FAVORITE_SHOW_PREVIEW))
        assertEquals("", CorePreference.get(PreferenceKey.LAST_DICT_ENGINE_VERSION))

        assertTrue(CorePreference.set(PreferenceKey.THEME, DioTheme.BLACK.ordinal))
        assertTrue(CorePreference.set(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK, true))
        assertTrue(CorePreference.set(PreferenceKey.LAST_DICT_ENGINE_VERSION, "2.0.1"))

        assertEquals(DioTheme.BLACK, DioTheme.set(CorePreference.get(PreferenceKey.THEME) as Int))
        assertEquals(true, CorePreference.get(PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK))
        assertEquals("2.0.1", CorePreference.get(PreferenceKey.LAST_DICT_ENGINE_VERSION))
    }

    @Test
    fun aValueOfAnotherKindIsNotStored() {
        assertFalse(CorePreference.set(PreferenceKey.WEB_VIEW_FONT_SIZE, 20.0))
        assertEquals(16, CorePreference.get(PreferenceKey.WEB_VIEW_FONT_SIZE))
    }
}
