/*
 * Retrofit declaration of the back-end calls: fetching a result by info hash, posting parsed
 * torrent meta info as a JSON body, and sending a form-encoded log line. Each call comes back
 * wrapped in ApiResponse. The hash, version, sign and adid travel as query parameters.
 */
package unnamed;

import com.j.android.ezt.core.TorrentMetaInfo;
import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.ResultInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    String SIGN_KEY = "ezt-145";

    @GET("movie/info")
    Call<ApiResponse<ResultInfo>> getMovieInfo(@Query("hash") String hash, @Query("v") int version,
                                               @Query("sign") String sign, @Query("adid") String adid);

    @POST("movie/meta")
    Call<ApiResponse<Object>> uploadMetaInfo(@Query("hash") String hash, @Query("sign") String sign,
                                             @Body TorrentMetaInfo metaInfo, @Query("v") int version, @Query("adid") String adid);

    @FormUrlEncoded
    @POST("log")
    Call<ApiResponse<Object>> log(@Field("message") String message, @Field("key") String key);
}
