package com.zalrevio.mobileplatform.fragment;

/**
 * 可接收后退键事件的对象
 */
public interface BackPressedAvailable {
    /**
     * 后退键事件反馈给当前被使用的{@code BaseFragment}对象
     *
     * @return 如果返回true，表明该Fragment处理了后退事件，而无需后续动作；如果返回false，表明未处理该后退事件。
     */
    boolean onBackPressed();
}
