// Build placeholder (app/pending, see prepare.sh): stands for the screen IntroActivity only while its real
// file is not in app/sources.txt, so that ActivityHelper, which names every screen, compiles.
package com.rallelix.diodict.five.view.activity

class IntroActivity : androidx.appcompat.app.AppCompatActivity()
