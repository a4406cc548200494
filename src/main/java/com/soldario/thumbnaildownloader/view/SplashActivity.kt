/*
 * Shows a splash screen whose logo spins once, then opens HomeActivity and finishes itself.
 */
package com.soldario.thumbnaildownloader.view

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.soldario.thumbnaildownloader.R

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        enterReveal()
        val handler = Handler()

        // The 1500 ms delay outlasts the 1200 ms spin, so the turn completes first; finish() keeps
        // the splash off the back stack.
        handler.postDelayed({
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }, 1500)
    }

    /**
     * Spins the logo one full turn about its centre over 1.2 s; onCreate calls it.
     */
    fun enterReveal() {
        val imgLogo = findViewById<ImageView>(R.id.imgLogo)
        imgLogo.visibility = View.VISIBLE
        val rotate = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotate.duration = 1200
        rotate.interpolator = LinearInterpolator()

        imgLogo.startAnimation(rotate)
    }
}
