/*
 * Builds a checklist of lab tests and other assessments for weight-loss care from ten condition
 * checkboxes, and shows it inside a result card. onCreate binds every view first and then wires
 * three buttons: back, generate and clear. Generating always starts from a fixed list of initial
 * exams. Each checked box then appends fixed strings to three category lists, which
 * mostrarChecklist joins into bulleted text and reveals. Clearing unchecks every box and hides the
 * card. Apart from the checkbox states and the card's visibility, nothing carries over between
 * clicks.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class ExamesEmagrecimentoActivity : AppCompatActivity() {

    /**
     * Condition toggles are read only when the generate button is pressed, since no checked-change
     * listeners are set. Adding a condition means touching inicializarViews, gerarChecklist and
     * limparFormulario together.
     */
    private lateinit var checkDiabetesExames: CheckBox
    private lateinit var checkHipertensaoExames: CheckBox
    private lateinit var checkFigadoExames: CheckBox
    private lateinit var checkTireoideExames: CheckBox
    private lateinit var checkAnemiaDeficienciaExames: CheckBox
    private lateinit var checkCirurgiaBariatricaExames: CheckBox
    private lateinit var checkSopExames: CheckBox
    private lateinit var checkCushingExames: CheckBox
    private lateinit var checkApneiaExames: CheckBox
    private lateinit var checkMedicamentoEmagrecimentoExames: CheckBox

    /**
     * The card holds six text views, and mostrarChecklist rewrites all of them on every
     * generation, so no text from an earlier run survives a new one.
     */
    private lateinit var cardResultadoExames: CardView
    private lateinit var txtTituloResultadoExames: TextView
    private lateinit var txtExamesIniciais: TextView
    private lateinit var txtExamesCondicionais: TextView
    private lateinit var txtAvaliacoesNaoLaboratoriais: TextView
    private lateinit var txtExamesNaoRotineiros: TextView
    private lateinit var txtOrientacaoExames: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exames_emagrecimento)

        // This order is required: the click handlers read the lateinit fields, so the fields must
        // be bound before the listeners exist. A field read before its assignment throws
        // UninitializedPropertyAccessException.
        inicializarViews()
        configurarEventos()
    }

    /**
     * Each id must exist in activity_exames_emagrecimento with a view of the declared type,
     * because the generic findViewById call takes its type from the field.
     */
    private fun inicializarViews() {
        checkDiabetesExames = findViewById(R.id.checkDiabetesExames)
        checkHipertensaoExames = findViewById(R.id.checkHipertensaoExames)
        checkFigadoExames = findViewById(R.id.checkFigadoExames)
        checkTireoideExames = findViewById(R.id.checkTireoideExames)
        checkAnemiaDeficienciaExames = findViewById(R.id.checkAnemiaDeficienciaExames)
        checkCirurgiaBariatricaExames = findViewById(R.id.checkCirurgiaBariatricaExames)
        checkSopExames = findViewById(R.id.checkSopExames)
        checkCushingExames = findViewById(R.id.checkCushingExames)
        checkApneiaExames = findViewById(R.id.checkApneiaExames)
        checkMedicamentoEmagrecimentoExames = findViewById(R.id.checkMedicamentoEmagrecimentoExames)

        cardResultadoExames = findViewById(R.id.cardResultadoExames)
        txtTituloResultadoExames = findViewById(R.id.txtTituloResultadoExames)
        txtExamesIniciais = findViewById(R.id.txtExamesIniciais)
        txtExamesCondicionais = findViewById(R.id.txtExamesCondicionais)
        txtAvaliacoesNaoLaboratoriais = findViewById(R.id.txtAvaliacoesNaoLaboratoriais)
        txtExamesNaoRotineiros = findViewById(R.id.txtExamesNaoRotineiros)
        txtOrientacaoExames = findViewById(R.id.txtOrientacaoExames)
    }

    private fun configurarEventos() {
        // Back just finishes this activity; it does not save the checkbox selection anywhere.
        findViewById<ImageButton>(R.id.btnVoltarExamesEmagrecimento)
            .setOnClickListener { finish() }

        findViewById<Button>(R.id.btnGerarChecklistExames)
            .setOnClickListener { gerarChecklist() }

        findViewById<Button>(R.id.btnLimparChecklistExames)
            .setOnClickListener { limparFormulario() }
    }

    /**
     * Each call starts with three empty lists, so results depend only on the current checkbox
     * states. Items appear in the order of the if blocks below, not the order the user ticked
     * boxes. Example: with diabetes and hypertension checked, the conditional list gets 2+1=3
     * entries, non-lab assessments get 2 and notes get 1.
     */
    private fun gerarChecklist() {
        val examesIniciais = obterExamesIniciais()
        val examesCondicionais = mutableListOf<String>()
        val avaliacoesNaoLaboratoriais = mutableListOf<String>()
        val observacoes = mutableListOf<String>()

        if (checkDiabetesExames.isChecked) {
            examesCondicionais.add("Relação albumina/creatinina urinária, especialmente quando há diabetes")
            examesCondicionais.add("Revisão individual da frequência de A1C, glicemia e função renal")
            observacoes.add("O acompanhamento glicêmico pode precisar ser mais frequente durante tratamento ativo.")
        }

        if (checkHipertensaoExames.isChecked) {
            examesCondicionais.add("Sódio, potássio e função renal conforme medicamentos e controle da pressão")
            avaliacoesNaoLaboratoriais.add("Medições adequadas da pressão arterial")
            avaliacoesNaoLaboratoriais.add("Avaliação global do risco cardiovascular")
        }

        if (checkFigadoExames.isChecked) {
            examesCondicionais.add("Hemograma com plaquetas para auxiliar cálculos não invasivos de risco de fibrose, quando indicados")
            examesCondicionais.add("Investigação de outras causas de doença hepática conforme história clínica")
            avaliacoesNaoLaboratoriais.add("Avaliação de esteatose/fibrose hepática por métodos não invasivos, quando indicada")
            observacoes.add("ALT ou AST normais, isoladamente, não excluem doença hepática metabólica.")
        }

        if (checkTireoideExames.isChecked) {
            examesCondicionais.add("TSH; T4 livre pode ser acrescentado conforme o resultado e a suspeita clínica")
            observacoes.add("Alterações leves do TSH podem ocorrer junto à obesidade e devem ser interpretadas no contexto.")
        }

        // This block and the liver block both ask for a blood count, but with different wording.
        // Because the later distinct() compares whole strings, both lines stay in the output.
        if (checkAnemiaDeficienciaExames.isChecked) {
            examesCondicionais.add("Hemograma completo")
            examesCondicionais.add("Ferritina e avaliação do ferro")
            examesCondicionais.add("Vitamina B12 e folato conforme alimentação, sintomas e medicamentos")
            examesCondicionais.add("Vitamina D quando houver indicação clínica ou risco de deficiência")
        }

        // These nutrient items overlap with the anemia block but are a single combined string, so
        // ticking both boxes shows both versions.
        if (checkCirurgiaBariatricaExames.isChecked) {
            examesCondicionais.add("Avaliação nutricional ampliada: hemograma, ferro, ferritina, B12, folato, cálcio, albumina e outros micronutrientes conforme o procedimento")
            examesCondicionais.add("Vitamina D e paratormônio conforme protocolo pré-operatório ou de seguimento")
            avaliacoesNaoLaboratoriais.add("Avaliação nutricional, psicológica e cirúrgica multiprofissional")
            observacoes.add("Após cirurgia bariátrica, o acompanhamento de deficiências precisa ser periódico e específico para a técnica utilizada.")
        }

        if (checkSopExames.isChecked) {
            examesCondicionais.add("Avaliação de gravidez quando aplicável")
            examesCondicionais.add("Testosterona total e/ou livre, TSH, prolactina e outros exames conforme investigação de irregularidade menstrual ou hiperandrogenismo")
            observacoes.add("O diagnóstico de síndrome dos ovários policísticos não deve ser baseado em um único exame.")
        }

        if (checkCushingExames.isChecked) {
            examesCondicionais.add("Teste específico para hipercortisolismo escolhido pelo endocrinologista, somente quando houver suspeita clínica")
            observacoes.add("Cortisol sérico aleatório não é exame adequado para rastrear síndrome de Cushing.")
        }

        if (checkApneiaExames.isChecked) {
            avaliacoesNaoLaboratoriais.add("Triagem clínica para apneia obstrutiva do sono")
            avaliacoesNaoLaboratoriais.add("Estudo do sono quando indicado")
            observacoes.add("Ronco, pausas respiratórias e sonolência não são avaliados apenas por exames de sangue.")
        }

        if (checkMedicamentoEmagrecimentoExames.isChecked) {
            examesCondicionais.add("Função renal, hepática, glicemia e eletrólitos conforme medicamento, comorbidades e sintomas")
            avaliacoesNaoLaboratoriais.add("Revisão de contraindicações, interações, efeitos adversos e possibilidade de gravidez")
            observacoes.add("Não existe um único painel laboratorial válido para todos os medicamentos de controle do peso.")
        }

        mostrarChecklist(
            examesIniciais,
            examesCondicionais,
            avaliacoesNaoLaboratoriais,
            observacoes
        )
    }

    /**
     * These five items are returned on every call, whatever is checked, which is why the initial
     * section never needs an empty-list fallback.
     */
    private fun obterExamesIniciais(): List<String> {
        return listOf(
            "Glicemia de jejum e/ou hemoglobina glicada",
            "Perfil lipídico: colesterol total, HDL, LDL e triglicerídeos",
            "Função hepática: ALT e AST; outros marcadores conforme necessidade",
            "Creatinina com estimativa da função renal",
            "Eletrólitos conforme comorbidades e medicamentos"
        )
    }

    private fun mostrarChecklist(
        examesIniciais: List<String>,
        examesCondicionais: List<String>,
        avaliacoesNaoLaboratoriais: List<String>,
        observacoes: List<String>
    ) {
        txtTituloResultadoExames.text = "CHECKLIST PARA DISCUSSÃO CLÍNICA"
        txtTituloResultadoExames.setTextColor(Color.parseColor("#D34400"))

        // The leading "• " plus the "\n• " separator puts a bullet on every line; for example,
        // ["A", "B"] becomes "• A\n• B" under the heading.
        txtExamesIniciais.text =
            "AVALIAÇÃO CARDIOMETABÓLICA INICIAL\n" +
                    "• " + examesIniciais.joinToString("\n• ")

        // An empty list shows a placeholder sentence instead of a bare heading. distinct() drops
        // only exact duplicate strings and keeps the first occurrence in order; with the entries
        // above no string repeats, so it changes the output only if two blocks add identical text.
        txtExamesCondicionais.text =
            if (examesCondicionais.isEmpty()) {
                "EXAMES CONDICIONAIS\nNenhuma condição adicional foi selecionada."
            } else {
                "EXAMES CONDICIONAIS\n• " +
                        examesCondicionais.distinct().joinToString("\n• ")
            }

        // This uses the same empty-placeholder and dedupe pattern as the conditional exams, with
        // its own heading and message.
        txtAvaliacoesNaoLaboratoriais.text =
            if (avaliacoesNaoLaboratoriais.isEmpty()) {
                "AVALIAÇÕES NÃO LABORATORIAIS\nNenhuma avaliação adicional foi selecionada."
            } else {
                "AVALIAÇÕES NÃO LABORATORIAIS\n• " +
                        avaliacoesNaoLaboratoriais.distinct().joinToString("\n• ")
            }

        // This section is constant text, written again on each generation regardless of the
        // selection.
        txtExamesNaoRotineiros.text =
            "EVITAR SOLICITAÇÃO AUTOMÁTICA\n" +
                    "• Insulina e HOMA-IR não são necessários para confirmar resistência à insulina em toda pessoa.\n" +
                    "• Cortisol aleatório não rastreia adequadamente síndrome de Cushing.\n" +
                    "• Painéis hormonais amplos sem sinais clínicos podem gerar resultados incidentais.\n" +
                    "• Vitaminas e micronutrientes devem ser orientados pela história, alimentação, sintomas, medicamentos ou cirurgia bariátrica."

        // With no notes, the closing sentence lists the factors behind the final choice of exams.
        // With notes, a shorter closing line is appended after a blank line instead, so the two
        // cases end differently.
        txtOrientacaoExames.text =
            if (observacoes.isEmpty()) {
                "A seleção final e a frequência dos exames dependem da idade, histórico, exame físico, medicamentos e resultados anteriores."
            } else {
                "OBSERVAÇÕES\n• " +
                        observacoes.distinct().joinToString("\n• ") +
                        "\n\nA seleção final e a frequência dos exames dependem da avaliação profissional."
            }

        // Making the card visible is the step that reveals the results; limparFormulario undoes it
        // with GONE, which also removes the card from the layout space.
        cardResultadoExames.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
        cardResultadoExames.visibility = View.VISIBLE
    }

    /**
     * This resets only the checkboxes and the card's visibility; the text views keep their last
     * content while hidden. That is harmless because the next generation overwrites every one of
     * them before showing the card again. Unchecking here does not regenerate anything, since no
     * checked-change listeners exist.
     */
    private fun limparFormulario() {
        checkDiabetesExames.isChecked = false
        checkHipertensaoExames.isChecked = false
        checkFigadoExames.isChecked = false
        checkTireoideExames.isChecked = false
        checkAnemiaDeficienciaExames.isChecked = false
        checkCirurgiaBariatricaExames.isChecked = false
        checkSopExames.isChecked = false
        checkCushingExames.isChecked = false
        checkApneiaExames.isChecked = false
        checkMedicamentoEmagrecimentoExames.isChecked = false
        cardResultadoExames.visibility = View.GONE
    }
}
