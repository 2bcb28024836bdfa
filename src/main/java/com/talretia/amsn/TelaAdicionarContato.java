/*
 * Opens SearchPeopleActivity and finishes at once. The intent's data string, with "mailto:"
 * removed, goes as the "busca" query; for example "mailto:name" becomes "name". Without data, the
 * search screen opens with no query.
 */
package com.talretia.amsn;

import android.content.Intent;
import android.os.Bundle;

import app.model.base.BaseActivity;
import app.entity.UserSession;

public class TelaAdicionarContato extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        String email = null;
        if (getIntent().getDataString() != null)
            email = getIntent().getDataString().replace("mailto:", "");

        Intent intent = new Intent(this, SearchPeopleActivity.class);
        if (email != null)
            intent.putExtra("busca", email);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyScene(UserSession.getInstance().getScene());
    }
}
