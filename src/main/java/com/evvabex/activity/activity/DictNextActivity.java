/*
 * Shows a single dictionary result for a word and direction taken from the launch intent, using
 * DictActivity's extra keys. onCreate attaches one result fragment to id_content, reusing one
 * already there, and then queries the word; the toolbar event only closes the screen.
 */
package com.evvabex.activity.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.StatusBarUtils;
import com.evvabex.activity.view.CommonToolbar;

import fragment.DictResultFragment;

import presenter.DictResultPresenter;

public class DictNextActivity extends BaseActivity {
    private DictResultFragment resultFragment;
    private FragmentManager fragmentManager;

    private FragmentTransaction fragmentTransaction;
    private String searchWord;
    private String langType;

    /**
     * A null type defaults to the literal en2zh, the same value as DictActivity.ENZH.
     */
    public static void goNextDict(Context context, String world, String type) {
        Intent intent = new Intent(context, DictNextActivity.class);
        intent.putExtra(DictActivity.WORLD_KEY, world);
        if (type == null) {
            type = "en2zh";
        }
        intent.putExtra(DictActivity.TYPE_KEY, type);
        Log.d("goDict", "world：" + world + "===type:" + type);
        context.startActivity(intent);
    }

    private void initView() {
        CommonToolbar toolbar = (CommonToolbar) findViewById(R.id.common_toolbar);
        toolbar.setOnEventListener(new CommonToolbar.OnEventListener() {
            @Override
            public void onEvent(View view) {
                finish();
            }
        });
    }

    private void queryWord(String searchWord, String langType) {
        resultFragment.showResult(searchWord, langType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_dict);
        // Missing extras leave searchWord or langType null, and they are passed to the query as
        // they are.
        if (getIntent().getStringExtra(DictActivity.WORLD_KEY) != null) {
            searchWord = getIntent().getStringExtra(DictActivity.WORLD_KEY);
        }
        if (getIntent().getStringExtra(DictActivity.TYPE_KEY) != null) {
            langType = getIntent().getStringExtra(DictActivity.TYPE_KEY);
        }
        StatusBarUtils.setup(this);
        initView();

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // A fragment already in id_content, as after recreation, is reused rather than added
        // twice; the transaction is committed even when nothing was added.
        resultFragment = (DictResultFragment) fragmentManager.findFragmentById(R.id.id_content);
        if (resultFragment == null) {
            resultFragment = new DictResultFragment();
            fragmentTransaction.add(R.id.id_content, resultFragment);
        }
        fragmentTransaction.commit();

        // A presenter is built for the fragment on every onCreate, and the query is issued right
        // after the commit is scheduled.
        new DictResultPresenter(resultFragment, this);
        queryWord(searchWord, langType);
    }
}
