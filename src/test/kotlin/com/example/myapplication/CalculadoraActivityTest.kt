/*
 * Covers the generic calculator screen and the clinical rules behind it. The UI tests open
 * CalculadoraActivity with a TIPO_CALCULO id, reach each input row inside camposCalculadora by
 * child position, and check the result text, colour, sharing and PDF saving. The rule tests skip
 * the screen and call CalculadorasClinicas.calcular directly, passing a definition from
 * CatalogoCalculadoras and a map of field id to text. Both kinds depend on the catalog's field
 * order and the row layout. Reordering either breaks the destructuring and index lookups here.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalculadoraActivityTest {

    private fun abrir(id: String) = Robolectric.buildActivity(CalculadoraActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CalculadoraActivity::class.java).putExtra("TIPO_CALCULO", id)).setup().get()

    /**
     * Returns the rows in layout order; the destructuring in each test assumes the catalog lists
     * its fields in that same order.
     */
    private fun linhas(activity: Activity): List<View> {
        val campos = activity.findViewById<LinearLayout>(R.id.camposCalculadora)
        return (0 until campos.childCount).map { campos.getChildAt(it) }
    }

    /**
     * A row holds its number input at child index 1 and, for choice fields, its RadioGroup at
     * index 2; these casts fail if the row layout changes.
     */
    private fun numero(linha: View) = (linha as ViewGroup).getChildAt(1) as EditText
    private fun opcoes(linha: View) = (linha as ViewGroup).getChildAt(2) as RadioGroup
    private fun erro(linha: View) = linha.findViewById<TextView>(R.id.erroCampoCalculadora)

    private fun catalogo() = CatalogoCalculadoras.listar(RuntimeEnvironment.getApplication())

    @Test
    fun imcCalculaColoreCompartilhaESalvaPdf() {
        val activity = abrir("imc")
        assertEquals("IMC — Índice de massa corporal", activity.findViewById<TextView>(R.id.tvTitulo).text.toString())
        val (peso, altura) = linhas(activity)
        numero(peso).setText("95")
        numero(altura).setText("1,70")
        activity.findViewById<View>(R.id.btnCalcular).performClick()

        // 95 / (1.70 × 1.70) = 95 / 2.89 ≈ 32.87, shown with a decimal comma, which falls in
        // obesity grade I.
        assertEquals("IMC: 32,87 kg/m²\n\nObesidade grau I", activity.findViewById<TextView>(R.id.tvResultadoCalculadora).text.toString())
        assertEquals(0xFFFDECEA.toInt(), activity.findViewById<CardView>(R.id.cardResultadoCalculadora).cardBackgroundColor.defaultColor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.acoesResultadoCalculadora).visibility)

        activity.findViewById<View>(R.id.btnCompartilharCalculo).performClick()
        // The share button starts a chooser, so the text is on the inner intent carried in
        // EXTRA_INTENT.
        val envio = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val texto = envio.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto.contains("Peso (kg): 95") && texto.contains("IMC: 32,87 kg/m²"))

        activity.findViewById<View>(R.id.btnSalvarCalculoPdf).performClick()
        val pedido = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.action)
        assertEquals("Hormet_imc.pdf", pedido.getStringExtra(Intent.EXTRA_TITLE))
        // The save flow is completed by hand. A stream is registered for a made-up document URI
        // and the CREATE_DOCUMENT result is delivered with it, so the screen writes the PDF into
        // the in-memory buffer.
        val destino = Uri.parse("content://documentos.teste/Hormet_imc.pdf")
        val gravado = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(destino, gravado)
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(destino))
        assertEquals("PDF salvo com sucesso.", ShadowToast.getTextOfLatestToast())
        // Only the content's opening bytes are checked: every PDF file starts with "%PDF".
        assertTrue(gravado.toString().startsWith("%PDF"))

        // Uma edição esconde o resultado.
        numero(peso).setText("70")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardResultadoCalculadora).visibility)
    }

    @Test
    fun campoNumericoPedeTecladoDecimal() {
        val (peso) = linhas(abrir("imc"))
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, numero(peso).inputType)
    }

    @Test
    fun campoVazioOuOpcaoNaoMarcadaMostraErroDoCampo() {
        // Pressing calculate with nothing filled flags the empty weight field. Typing a weight
        // hides that error, and the next press reaches the missing dehydration choice.
        val activity = abrir("deficit_hidrico_cad")
        val (peso, gravidade) = linhas(activity)
        activity.findViewById<View>(R.id.btnCalcular).performClick()
        val erroPeso = erro(peso)
        assertEquals(View.VISIBLE, erroPeso.visibility)
        assertEquals("Informe Peso (kg).", erroPeso.text.toString())

        numero(peso).setText("70")
        assertEquals(View.GONE, erroPeso.visibility)
        activity.findViewById<View>(R.id.btnCalcular).performClick()
        assertEquals("Informe Desidratação.", erro(gravidade).text.toString())

        val opcoes = opcoes(gravidade)
        (opcoes.getChildAt(2) as RadioButton).isChecked = true
        activity.findViewById<View>(R.id.btnCalcular).performClick()
        // With 70 kg and the third option the deficit is 7000 mL, that is 100 mL per kg, also
        // shown as 7,00 L.
        assertTrue(activity.findViewById<TextView>(R.id.tvResultadoCalculadora).text.startsWith("Déficit estimado: 7000 mL (7,00 L)"))
    }

    /** Cada calculadora do catálogo calcula a partir dos exemplos dos seus campos e da primeira opção. */
    @Test
    fun todaCalculadoraDoCatalogoCalculaComEntradaValida() {
        val casos = catalogo()
        // The catalog must hold exactly 24 calculators, all in one of the three listed categories;
        // adding or removing one means changing this count.
        assertEquals(24, casos.size)
        casos.forEach { def ->
            assertTrue(def.id, def.category in listOf("Gerais", "Endocrinologia", "Emergência"))
            val entradas = def.fields.associate { c ->
                c.id to (c.options.firstOrNull()?.value ?: Regex("[0-9]+(,[0-9]+)?").find(c.hint)!!.value)
            }
            val resultado = try {
                CalculadorasClinicas.calcular(def, entradas)
            } catch (e: Exception) {
                // fail throws, but it is not typed Nothing. The return gives the catch branch type
                // Nothing, so resultado keeps the result type. The message carries the id of the
                // calculator that threw.
                fail("${def.id}: $e"); return
            }
            assertTrue(def.id, resultado.texto.isNotBlank())
        }
    }

    @Test
    fun regrasDosCalculos() {
        val defs = catalogo().associateBy { it.id }
        fun calc(id: String, vararg e: Pair<String, String>) = CalculadorasClinicas.calcular(defs.getValue(id), e.toMap())
        // Returns null when the calculation succeeds, and the field id with its message when
        // CampoCalculadoraInvalido is thrown; any other exception still fails the test.
        fun erro(id: String, vararg e: Pair<String, String>) =
            try { calc(id, *e); null } catch (x: CampoCalculadoraInvalido) { x.campoId to x.message }

        // Altura em metros ou centímetros dá a mesma superfície.
        assertEquals(calc("sc", "peso" to "70", "altura" to "170").texto, calc("sc", "peso" to "70", "altura" to "1.7").texto)
        // Sodium 130 is below the 140 quoted in the message, so the estimate is refused on the
        // sodium field.
        assertEquals("sodio" to "Esta estimativa de déficit é destinada à hipernatremia (Na ≥ 140 mEq/L).",
            erro("deficit_agua_livre", "peso" to "70", "sodio" to "130", "sexo" to "0.6"))
        // Zero is refused for weight, so the value must be strictly positive.
        assertEquals("peso" to "Informe um valor maior que zero.", erro("imc", "peso" to "0", "altura" to "170"))
        // A pH of 9 is refused on gas_ph even though the other two gas values are plausible.
        assertEquals("gas_ph" to "Confira o pH informado (ex.: 7,40).", erro("gasometria", "gas_ph" to "9", "gas_paco2" to "40", "gas_hco3" to "24"))
        // Conversão: 20 mg de hidrocortisona equivalem a 5 mg de prednisona.
        assertTrue(calc("conversao_corticoide", "dose" to "20", "origem" to "20", "destino" to "5").texto
            .startsWith("Dose equivalente de Prednisona: 5,00 mg"))
        // Ânion gap: a albumina opcional corrige o valor e muda a leitura.
        val semAlbumina = calc("anion_gap", "sodio" to "140", "cloro" to "106", "bicarbonato" to "24")
        val comAlbumina = calc("anion_gap", "sodio" to "140", "cloro" to "106", "bicarbonato" to "24", "albumina" to "2")
        assertEquals("" to "warning", semAlbumina.nivel to comAlbumina.nivel)
        // The TI-RADS options are passed as their option values directly, and this combination
        // must reach the danger level.
        assertEquals("danger", calc("tirads", "composicao" to "2", "ecogenicidade" to "3",
            "forma" to "3", "margem" to "0", "focos" to "0", "tamanho" to "1").nivel)
    }
}
