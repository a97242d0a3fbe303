/*
 * Declares four Retrofit endpoints, each returning an unexecuted Call whose JSON body the Gson
 * converter turns into an untyped Object.
 */
package app.gkc.terminal.Api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface RecyclerInterface {



    /**
     * Form-encoded, so user_id is sent as a POST form field.
     */
    @FormUrlEncoded
    @POST("Api/register_user.php")
    Call<Object> Register_Api(@Field("user_id") String User_ID);

    @GET("api/get_value_status.php")
    Call<Object> Get_Whats_app_number_Api();

    @POST("api/get_config.php")
    Call<Object> Get_Config_Api();

    @FormUrlEncoded
    @POST("Api/buy_api.php")
    Call<Object> Buy_Api(@Field("user_id") String User_id, @Field("code") String Code);



}
