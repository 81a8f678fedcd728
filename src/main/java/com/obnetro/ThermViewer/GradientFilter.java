/*
 * Turns arrays of raw per-pixel values, stored row by row at y * Width + x, into opaque gray ARGB
 * pixels that carry the same byte in red, green and blue. jointBilateralFilter is the exception
 * and returns smoothed raw values instead. filter draws edge strength from a 3x3 Sobel gradient,
 * looked up in the shared SqrValue square-root table that setSqrValue fills on first use. hdrCale
 * and hdrCale2 equalize by ranking only the value levels that hold more than a pixel-count
 * threshold. Both shift imgInfo in place by -Min, and filter divides it in place by by_n, so
 * callers see their input changed. filter2 maps the value range in bands 1024 wide.
 */
package com.obnetro.ThermViewer;

import android.content.Context;
import android.util.Log;

public class GradientFilter {
    static boolean SqrValueTrue = false;
    /**
     * Largest squared gradient the table covers, 255 * 255; filter clamps to it so lookups stay in
     * range.
     */
    static int Max = 255 * 255;
    public static int[] SqrValue = new int[Max + 1];

    public static void setSqrValue() {
        if (!SqrValueTrue) {
            for (int Y = 0; Y < Max + 1; Y++) {
                // Entry Y holds 255 minus the truncated square root, so a zero gradient is white
                // (255) and the capped 65025 is black (0).
                SqrValue[Y] = 255 - (int) Math.sqrt(Y);
            }
            SqrValueTrue = true;
        }

    }

    /**
     * For each pixel, averages its 7x7 neighbourhood with weights exp(-a1 * distance²) * exp(-b1 *
     * valueDifference²), so nearby pixels with close values count most, and neighbours outside the
     * image are skipped. The centre always adds weight 1, so the divisor is never zero. Example: a
     * neighbour at offset (1,1) that differs by 10 weighs exp(-0.02) * exp(-0.2) ≈ 0.980 * 0.819 ≈
     * 0.803.
     */
    public static int[] jointBilateralFilter(int[] temps, int Width, int Height) {
        int radius = 3;
        double a1 = 0.01;      //高斯函数的δ参数2σ^2中的σ^2的倒数
        double b1 = 0.002;
        double aa1;             //距离高斯函数计算值
        double bb1;             //色彩高斯函数计算值
        double bguiyi = 0.00;        //高斯函数归一化系数
        double bsum = 0.00;          //最终高斯函数的计算值

        int[] image = new int[Height * Width];


        for (int i = 0; i < Height; i++) {
            int index = i * Width;
            for (int j = 0; j < Width; j++) {

                for (int m = -radius; m <= radius; m++) {
                    if (i + m < 0) {
                        continue;
                    } else if (i + m == Height) {
                        break;
                    } else {
                        for (int n = -radius; n <= radius; n++) {
                            if (j + n < 0) {
                                continue;
                            } else if (j + n == Width) {
                                break;
                            } else {
                                int index2 = (i + m) * Width + j + n;
                                if (i + m < 0) {
                                    m = Math.abs(i + m) - 1;                                  //上边界处理
                                }
                                if (i + m > Height - 1) {
                                    m = 2 * Height - i - m - 1;                          //下边界处理
                                }
                                if (j + n < 0) {
                                    n = Math.abs(j + n) - 1;                                  //左边界处理
                                }
                                if (j + n > Width - 1) {
                                    n = 2 * Width - j - n - 1;                           //右边界处理
                                }

                                aa1 = Math.exp(-a1 * (m * m + n * n));
                                bb1 = Math.exp(-b1 * (temps[index] - temps[index2]) * (temps[index] - temps[index2]));

                                bsum = bsum + aa1 * bb1 * temps[index2];
                                bguiyi = bguiyi + aa1 * bb1;
                            }


                        }
                    }

                }
                // Truncates the weighted mean, then clears both sums for the next pixel; index
                // advances along the row together with j.
                image[index] = (int) (bsum / bguiyi);
                bguiyi = 0.00;
                bsum = 0.00;
                index++;

            }

        }
        return image;
    }

    /**
     * Works like hdrCale, except that levels in the upper half of the range need only more than P
     * / 3 pixels to count. The gray image goes to a new array, where a flat mid-gray region can
     * then be stretched. Every input value must lie in [Min, Max].
     */
    public static int[] hdrCale2(Context context, int[] imgInfo, int Width, int Height, int Min, int Max, float by_n) {
        int Len = Width * Height;
        int[] DD = null;
        int icha = Max - Min;
        int chanum = 0 - Min;
        DD = new int[icha + 1];

        for (int i = 0; i < Len; i++) {
            // Shifts each value so Min becomes 0; a value outside [Min, Max] would index DD out of
            // range.
            imgInfo[i] += chanum;
            DD[imgInfo[i]]++;
        }

        // Pixel count a level must exceed to count; by_n = 1.5 gives 15.
        int P = (int) (10 * by_n);

        float[] S = new float[icha + 1];
        // S[i] counts the counted levels up to i, and S[0] stays 0. Example with icha 3, counts 5,
        // 20, 0, 20 and P 10: levels 1 and 3 count (level 3 is in the upper half, where the
        // threshold is 10 / 3 = 3), so S = 0, 1, 1, 2 and SS = 0, 127, 127, 255.
        for (int i = 1; i < icha + 1; i++) {
            if (i > (icha + 1) / 2) {
                S[i] = S[i - 1] + ((DD[i] > P / 3) ? 1 : 0);
            } else {
                S[i] = S[i - 1] + ((DD[i] > P) ? 1 : 0);
            }
        }
        int[] SS = new int[icha + 1];
        for (int i = 0; i < icha + 1; i++) {
            // If no level counts, S[icha] is 0, the division gives NaN and the cast yields 0, so
            // the whole image is black.
            SS[i] = (int) (S[i] / S[icha] * 255);
        }
        int i, t;
        int chkt = 0, oldchkt = 0, chktNum = 0;
        int[] imgd = new int[Len];

        for (int y = 0; y < Height; y++) {
            i = y * Width;
            for (int x = 0; x < Width; x++) {
                t = SS[imgInfo[i]];
                imgd[i] = 0xff000000 | t << 0 | t << 8 | t << 16;
                // Finds the first gray level t strictly between 20 and 240 that forms a run of
                // three equal pixels along a row, with the last two also matching the pixels
                // directly above and below. The first and last rows are skipped because they lack
                // one of those neighbours. Once chkt is set, the search stops.
                if (chkt == 0 && t > 20 && t < 240 && y > 0 && y < Height - 1) {
                    if (t == oldchkt && t == SS[imgInfo[i - Width]] && t == SS[imgInfo[i + Width]]) {
                        chktNum++;
                        if (chktNum == 2) {
                            chkt = t;
                        }
                    } else {
                        chktNum = 0;
                    }
                    oldchkt = t;
                } else {
                    chktNum = 0;
                }

                i++;
            }
        }
        if(chkt>0)
            Log.e("chkt",""+chkt);
        if (chkt > 0) {
            float bc =0;
            for (i=0; i<Len; i++) {
                t=imgInfo[i];
                // Only pixels that landed on the detected level are remapped, scaled by that level
                // over the first raw value seen with it, and held at white (255).
                if(SS[t]==chkt){
                    // bc is taken once, from the first pixel found at level chkt, and reused for
                    // every later one. SS[0] is always 0, so t is never 0 here. Example: chkt 100
                    // first met at raw 50 gives bc 2, so a raw 52 becomes min(104 + 100, 255) =
                    // 204.
                    if(bc==0)
                        bc=(float)chkt/t;
                    t=Math.min((int)(t*bc)+chkt, 255);
                    imgd[i] = 0xff000000 | t << 0 | t << 8 | t << 16;
                }
            }
        }
        return imgd;
    }

    /**
     * Maps each shifted value through the cumulative count of levels holding more than 10 * by_n
     * pixels, scaled to 0..255. It writes the gray pixels back into imgInfo and returns that same
     * array.
     */
    public static int[] hdrCale(Context context, int[] imgInfo, int Width, int Height, int Min, int Max, float by_n) {

        int Len = Width * Height;
        int[] DD = null;
        int chanum = Max - Min;
        int icha = 0 - Min;
        DD = new int[chanum + 1];

        for (int i = 0; i < Len; i++) {
            imgInfo[i] += icha;
            DD[imgInfo[i]]++;
        }

        int P = (int) (10 * by_n);

        float[] S = new float[chanum + 1];
        for (int i = 1; i < chanum + 1; i++) {
            S[i] = S[i - 1] + ((DD[i] > P) ? 1 : 0);
        }
        int[] SS = new int[chanum + 1];
        for (int i = 0; i < chanum + 1; i++) {
            SS[i] = (int) (S[i] / S[chanum] * 255);
        }
        int t;
        for (int i = 0; i < Len; i++) {
            t = SS[imgInfo[i]];
            imgInfo[i] = 0xff000000 | t << 0 | t << 8 | t << 16;
        }


        return imgInfo;
    }

    /**
     * Splits Max - Min, capped at 5120, into bands 1024 wide starting at Min; the last band may be
     * shorter and is scaled to end at the real Max. Each band maps its span to 0..255. The first
     * band's value is the base, and each later band, folded above 127 to 255 minus itself, is
     * subtracted. Example: Min 0 and Max 1500 give bands at 0 and 1024 with scales 255/1024 and
     * 255/476, so 1200 gives 255 - 94 = 161 and 1400 gives 255 - (255 - 201) = 201.
     */
    public static int[] filter2(Context context, int[] imgInfo, int Width, int Height, int Min, int Max) {
        int Len = Width * Height;
        int[] imgd = new int[Len];
        int Q = 1024;

        int chanum = Max - Min;
        if (chanum > 5 * Q) {
            chanum = 5 * Q;
        }
        int chzhi = chanum / Q;
        int chyu = chanum % Q;
        if (chyu > 0) {
            chzhi = chzhi + 1;
        }
        // When Max equals Min there are no bands, cl_r2 stays 0 and every pixel is black.
        float[] bcs = new float[chzhi];
        int[] bca = new int[chzhi];

        for (int c = 0; c < chzhi; c++) {
            bca[c] = Min + Q * c;
            if (c < chzhi - 1) {
                bcs[c] = 255f / (Q);
            } else {
                bcs[c] = 255f / (Max - bca[c]);
            }
        }

        int cl_r, cl_r2 = 0;

        for (int i = 0; i < Len; i++) {
            for (int c = 0; c < chzhi; c++) {                   //RGB值逐渐递增
                cl_r = (int) ((imgInfo[i] - bca[c]) * bcs[c]);
                if (cl_r < 0) {
                    cl_r = 0;
                } else if (cl_r > 255) {
                    cl_r = 255;
                }
                if (c == 0) {
                    cl_r2 = cl_r;
                } else {
                    if (cl_r > 127) {
                        cl_r = 255 - cl_r;		//实现类似于经过了钟形滤波器的作用
                    }
                    cl_r2 = cl_r2 - cl_r;
                }
            }
            if (cl_r2 < 0) {
                cl_r2 = 0;
            } else if (cl_r2 > 255) {
                cl_r2 = 255;
            }
            imgd[i] = 0xff000000 | cl_r2 << 0 | cl_r2 << 8 | cl_r2 << 16;
        }

        return imgd;
    }

    /**
     * Divides each value by by_n in place, then copies the image into a buffer one pixel larger on
     * every side whose border repeats the nearest edge pixel. It applies horizontal and vertical
     * Sobel kernels to each 3x3 window and looks the squared magnitude up in SqrValue, so flat
     * areas come out white and strong edges dark.
     */
    public static int[] filter(Context context, int[] imgInfo, int Width, int Height, float by_n) {
        setSqrValue();

        int Len = Width * Height;

        int StrideC = Width + 2;
        int HeightC = Height + 2;
        int[] outPixels = new int[Len];// 边缘灰度值图像
        int[] DataCP = new int[StrideC * HeightC];


        //使用到相邻的几个点，就需要进行边界延伸扩充
        //中间内容区
        int index = 0;
        int Y, X;
        for (int i = 0; i < Len; i++) {
            imgInfo[i] = (int) (imgInfo[i] / by_n);
        }
        for (Y = 1; Y < Height; Y++) {
            // 水平扩展各 1 个像素
            System.arraycopy(imgInfo, (Y) * Width, DataCP, StrideC * (Y + 1) + 1, Width);
            // Copies the two values that straddle a row break. The last pixel of row Y-1 fills the
            // right pad of its padded row, and the first pixel of row Y fills the left pad of the
            // next padded row.
            System.arraycopy(imgInfo, (Y) * Width - 1, DataCP, StrideC * (Y + 1) - 1, 2);
        }
        //顶上一行
        System.arraycopy(imgInfo, 0, DataCP, 0 * StrideC + StrideC + 1, Width);
        System.arraycopy(imgInfo, 0, DataCP, 0 * StrideC + StrideC, 1);

        //最后一个像素的右侧扩展
        System.arraycopy(imgInfo, Height * Width - 1, DataCP, StrideC * (HeightC - 1) - 1, 1);

        //顶下下一行
        System.arraycopy(DataCP, StrideC * 1, DataCP, 0, StrideC * 1);
        //底下下一行
        System.arraycopy(DataCP, StrideC * (HeightC - 2), DataCP, StrideC * (HeightC - 1), StrideC * 1);

        int SpeedOne, SpeedTwo, SpeedThree;
        int SpeedOneB, SpeedOne1B, SpeedOne2B, SpeedTwoB, SpeedTwo2B, SpeedThreeB, SpeedThree1B, SpeedThree2B;
        int BlueOne, BlueTwo, cl, PowerBlue;

        for (Y = 0; Y < Height; Y++) {                                                   //高
            index = Y * Width;
            // The window's top-left is padded (X, Y), so the window centres on image pixel (X, Y).
            // Restarting SpeedOne from Y * StrideC on each row skips the two pad columns.
            SpeedOne = Y * StrideC;
            for (X = 0; X < Width; X++) {
                SpeedTwo = SpeedOne + StrideC;
                SpeedThree = SpeedTwo + StrideC;

                SpeedOneB = DataCP[SpeedOne];
                SpeedOne1B = DataCP[SpeedOne + 1];
                SpeedOne2B = DataCP[SpeedOne + 2];

                SpeedTwoB = DataCP[SpeedTwo];
                SpeedTwo2B = DataCP[SpeedTwo + 2];

                SpeedThreeB = DataCP[SpeedThree];
                SpeedThree1B = DataCP[SpeedThree + 1];
                SpeedThree2B = DataCP[SpeedThree + 2];

                // Example: a vertical edge from 10 on the left to 20 on the right gives BlueOne =
                // 40 - 80 = -40 and BlueTwo = 0, so PowerBlue 1600 looks up 255 - 40 = 215.
                BlueOne = (SpeedTwoB << 1) + SpeedOneB + SpeedThreeB - SpeedOne2B - (SpeedTwo2B << 1) - SpeedThree2B;
                BlueTwo = (SpeedOne1B << 1) + SpeedOneB + SpeedOne2B - SpeedThreeB - (SpeedThree1B << 1) - SpeedThree2B;

                PowerBlue = BlueOne * BlueOne + BlueTwo * BlueTwo;
                // Max here is the static 65025, the last index of SqrValue.
                if (PowerBlue > Max) {
                    PowerBlue = Max;
                }
                cl = SqrValue[PowerBlue];
                if (cl > 255) {
                    cl = 255;
                } else if (cl < 0) {
                    cl = 0;
                }

                outPixels[index] = (0xff000000 | ((cl << 0) | (cl << 8) | (cl << 16)));
                index++;
                SpeedOne++;

            }
        }

        return outPixels;
    }

}
