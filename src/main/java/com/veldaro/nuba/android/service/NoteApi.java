/*
 * Retrofit declaration of a single GET that fetches the note for a location id.
 */
package com.veldaro.nuba.android.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import com.veldaro.nuba.android.model.Note;

interface NoteApi {

    @GET("note/{locid}")
    Call<Note> getNote(@Path("locid") String locid);
}
