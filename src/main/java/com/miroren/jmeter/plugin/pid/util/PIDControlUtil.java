package com.miroren.jmeter.plugin.pid.util;

/**
 * @description: 使用PID控制器控制压测流量
 */
public class PIDControlUtil {
    private float targetRt = 300; // 目标RT
    private float curRt = 0;      // 当前RT
    private float slope = 0.05f;
    private float error = 0;     // 偏差
    private float lastError = 0; // 上次的偏差
    private float iCumError = 0; //累计偏差
    private float tempError = 0;
    private float kp = 0; // 比例项
    private float ki = 0; // 积分项
    private float kd = 0; // 微分项
    private float cp = 0; // 当前偏差
    private float ci = 0;
    private float cd = 0;
    private float dt = 0; //偏差累计
    private float de = 0; //误差变化率
    private float pGain = 0.05f; //P增益
    private float iGain = 0.65f; //I增益
    private float dGain = 0.05f; //D增益

    /**
     * Stores the measured and target RT, then returns the next output. State carries over between
     * calls, so one instance serves one control loop.
     */
    public float compute(float curRt, float targetRt) {
        this.curRt = curRt;
        this.targetRt = targetRt;
        return pidCompute2();
    }

    private float pidCompute2() {
        //偏差
        error = curRt - targetRt; // 目前rt-目标rt
        tempError = error;  //临时偏差
        //比例项
        kp = pGain * error;
        //积分项
        iCumError -= error; // 累计偏差
        ki = iGain * iCumError; // 积分项
        //微分项
        error = lastError - error; // 计算微分
        // kd uses only slope and dGain, so it is always 0.05 * 0.05 = 0.0025.
        kd = slope * dGain; //计算微分增益
        lastError = error;
        //计算输出值
        curRt = (int)(kp + ki + kd); // 总误差

        return curRt;
    }

    private float pidCompute() {
        //偏差
        error = curRt - targetRt; // 目前rt-目标rt
        dt += error; // 偏差累计
        de = error - lastError; //误差变化率
        //比例项
        cp = error;
        kp = pGain * cp;
        //积分项
        ci += error * dt;
        ki = iGain * ci;
        //微分项
        cd = de / dt; //当前微分
        kd = dGain * cd;
        //保存当前偏差
        lastError = error;
        //计算输出值
        curRt = (int)(kp + ki + kd); // 总误差

        // 防止 curRt 为 0, 如果为 0，那么后续控制效率会变得很慢
        return curRt == 0 ? 1 : curRt;
    }
}
