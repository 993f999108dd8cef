package com.veldaro.nuba.android.service;

import c.b.f;
import c.b.s;

import com.veldaro.nuba.android.model.Note;

/**
 * locid arrives empty when ApiClient.fetchNote gets a null id.
 */
interface NoteApi {

    @f(a = "note/{locid}")
    c.b_2<Note> getNote(@s(a = "locid") String locid);
}
