/*
 * Declares a Retrofit call that posts one glucose reading as a URL-encoded form to
 * salvar_glicemia.php and parses the JSON reply as a string-keyed map.
 */
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GlicemiaApiService {
    /**
     * Every parameter must be a Field here, and acao has a default, so callers may omit it.
     */
    @FormUrlEncoded
    @POST("salvar_glicemia.php")
    fun salvarGlicemia(
        @Field("id_paciente") idPaciente: Int,
        @Field("data_registro") dataRegistro: String,
        @Field("hora_registro") horaRegistro: String,
        @Field("momento") momento: String,
        @Field("glicemia_mg_dl") glicemia: Int,
        @Field("insulina_basal_ui") insulinaBasal: String,
        @Field("insulina_ui") insulinaUi: String,
        @Field("carboidrato_g") carboidratoG: String,
        @Field("observacoes") observacoes: String,
        @Field("acao") acao: String = "salvar" // Valor fixo enviado automaticamente
    ): Call<Map<String, Any>>
}
