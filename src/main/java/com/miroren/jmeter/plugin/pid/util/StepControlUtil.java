/*
 * Keeps PID-style state between calls: gains, the last difference and an accumulated error.
 * compute(curStep) doubles the step as its target, raises dGain by 0.5 on each call, and returns
 * pidCompute's truncated output added to that target.
 */
package com.miroren.jmeter.plugin.pid.util;

/**
 * @description: 使用PID控制器控制压测流量
 */
public class StepControlUtil {
    private float target = 300; // 目标值
    private float cur = 0;      // 当前值
    private float slope = 0.05f;
    private float error = 0;     // 偏差
    private float lastError = 0; // 上次的偏差
    private float iCumError = 0; //累计偏差
    private float tempError = 0;
    private float kp = 0; // 比例项
    private float ki = 0; // 积分项
    private float kd = 0; // 微分项
    private float cp = 0;
    private float ci = 0;
    private float cd = 0;
    private float dt = 0;
    private float de = 0;
    private float pGain = 0.35f; //P增益
    private float iGain = 0.65f; //I增益
    private float dGain = 0.35f; //D增益

    /**
     * Uses neither argument and runs pidCompute on whatever cur and target are stored.
     */
    public float compute(float curRt, float targetRt) {
        return pidCompute();
    }

    /**
     * Leaves dGain as it is, so its growth from compute(curStep) carries over.
     */
    public void reset() {
        kp = 0;
        ki = 0;
        kd = 0;
        lastError = 0;
        iCumError = 0;
    }


    private float rate = 0.5f;

    /**
     * For a step of 10 on the first call: target 20, error -10, kp -3.5, ki 6.5, kd 0.05 × 0.85 =
     * 0.0425. The sum truncates to 3, and the call returns 23.
     */
    public float compute(float curStep) {
        cur = curStep;
        curStep += curStep;
        target = curStep;
        dGain += 0.5;
        return pidCompute() + target;
    }

    private float pidCompute() {
        //偏差
        error = cur - target; // 当前值-目标值
        tempError = error;  //临时偏差
        //比例项
        kp = pGain * error;
        //积分项
        iCumError -= error; // 累计偏差
        ki = iGain * iCumError; // 积分项
        //微分项
        error = lastError - error; // 计算微分
        kd = slope * dGain; //计算微分增益
        lastError = error;
        //计算输出值
        cur = (int)(kp + ki + kd); // 总误差


        // 防止 cur 为 0, 如果为 0，那么后续控制效率会变得很慢
        return cur == 0 ? 1 : cur;
    }
}
