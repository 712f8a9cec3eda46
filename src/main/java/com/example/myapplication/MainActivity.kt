package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val nome = getSharedPreferences("HormetPrefs", MODE_PRIVATE).getString("NOME_PACIENTE", "")
        if (!nome.isNullOrEmpty()) findViewById<TextView>(R.id.tvMainMenuTitle).text = "Olá, $nome"

        // Cada cartão abre o seu módulo.
        abrir(R.id.cardCrescimento, CrescimentoInicialActivity::class.java)
        abrir(R.id.cardDiabetes, Menu2Activity::class.java)
        abrir(R.id.cardNutricao, Menu3Activity::class.java)
        abrir(R.id.cardEmagrecimento, Menu4Activity::class.java)
        abrir(R.id.cardCalculadora, Menu5Activity::class.java)
        abrir(R.id.cardLaboratorio, Menu6Activity::class.java)
        abrir(R.id.cardAgendarConsulta, BuscarColaboradoresActivity::class.java)
        abrir(R.id.cardCrescimentoFilhos, BuscaPacienteCrescimentoActivity::class.java)
        abrir(R.id.cardEspecialistas, Menu7Activity::class.java)

        findViewById<CardView>(R.id.cardConsultaImediata).setOnClickListener {
            val intent = Intent(this, ListaMedicosActivity::class.java)
            intent.putExtra("MODO_FLUXO", "plantao")
            startActivity(intent)
        }

        // Barra inferior e conta
        abrir(R.id.btnHistoricoConsultas, HistoricoAtendimentosActivity::class.java)
        abrir(R.id.btnSininho, AvisosActivity::class.java)
        abrir(R.id.btnPerfil, AtualizarCadPacienteActivity::class.java)
        abrir(R.id.btnCompartilhamento, CompartilhamentoActivity::class.java)
        abrir(R.id.btnAlterarSenha, AlterarSenhaActivity::class.java)
        abrir(R.id.btnAjuda, AjudaActivity::class.java)
    }

    private fun abrir(id: Int, tela: Class<*>) {
        findViewById<View>(id).setOnClickListener { startActivity(Intent(this, tela)) }
    }
}
