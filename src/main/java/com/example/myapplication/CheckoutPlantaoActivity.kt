package com.example.myapplication

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class CheckoutPlantaoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_plantao)
    }
}
