/*
 * A minimal BaseFragment that logs its view creation, inflates a fixed layout and ignores every
 * handler message.
 */
package com.zalrevio.mobileplatform.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrevio.common.util.LogUtil;
import com.zalrevio.weizhushou.R;

/**
 * 小示例
 */
public class DemoFragment extends BaseFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.i(this.getClass(), "onCreateView()..");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.view_no_person, container, false);
	}

	@Override
	public void handleMessage(Message msg) {
		
	}

}
