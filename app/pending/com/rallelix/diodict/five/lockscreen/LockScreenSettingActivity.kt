// Build placeholder (app/pending, see prepare.sh): stands for the screen LockScreenSettingActivity only while its real
// file is not in app/sources.txt, so that ActivityHelper, which names every screen, compiles.
package com.rallelix.diodict.five.lockscreen

class LockScreenSettingActivity : androidx.appcompat.app.AppCompatActivity()
