/*
 * Grades where a value sits within a maximum scale and returns a level from 2 to 10.
 */
package com.evvivo.ibraceletplus.rungps.widget;

// 根据数值在最大刻度中的位置计算刻度等级
public class Record {
    /**
     * Below yMax/4 the level falls from 10 toward 2 as the value grows, in steps of a tenth of
     * that quarter: with yMax 400, value 5 gives 10 and value 35 gives 7.
     */
    public int getDegrees(float maxScale2,float yMax){
        float quarterMiddle=yMax/4;//1/4最大刻度
        float middleMax=(yMax*3)/4;//3/4最大刻度
        if(maxScale2<quarterMiddle/10){
            return 10;//之所以这么设计是为了：如果过小的值，基本上没有用
        }
        if(maxScale2<quarterMiddle/5){
            return 9;
        }
        if(maxScale2<(quarterMiddle*3)/10){
            return 8;
        }
        if(maxScale2<(quarterMiddle*2)/5){
            return 7;
        }
        if(maxScale2<(quarterMiddle*5)/10){
            return 6;
        }
        if(maxScale2<(quarterMiddle*3)/5){
            return 5;
        }
        if(maxScale2<(quarterMiddle*7)/10){
            return 4;
        }
        if(maxScale2<(quarterMiddle*4)/5){
            return 3;
        }
        if(maxScale2<(quarterMiddle*9)/10){
            return 2;
        }
        if(maxScale2<quarterMiddle){
            return 2;
        }
        // Value 380 with yMax 400 gives an offset of 80, which fails the 90 and 80 tests and
        // returns 8.
        float max=maxScale2-middleMax;//都不满足，就从3/4最大刻度算起
        if(max>(quarterMiddle*9)/10){
            return 10;
        }
        if(max>(quarterMiddle*4)/5){
            return 9;
        }
        if(max>(quarterMiddle*7)/10){
            return 8;
        }
        if(max>(quarterMiddle*3)/5){
            return 7;
        }
        if(max>(quarterMiddle*5)/10){
            return 6;
        }
        if(max>(quarterMiddle*2)/5){
            return 5;
        }
        if(max>(quarterMiddle*3)/10){
            return 4;
        }
        if(max>quarterMiddle/5){
            return 3;
        }
        if(max>quarterMiddle/10){
            return 2;
        }
        // Offsets of yMax/40 or less end here, including the negative ones from values between a
        // quarter and three quarters of yMax.
        return 10;
    }

}
