/*
 * Turns detector key points into a pose, reduces a pose to eleven segment angles, and compares two
 * sets of angles. buildPose rotates the raw points in place, and for the front camera also flips
 * them. It then copies fourteen of them into a BodyDanceBean.Pose as [x, y] lists, which
 * computeAngles reads to get each segment's direction in degrees. matchPose gives a pass/fail
 * check with a fixed 50 degree tolerance, while poseSimilarity scores a detected frame against a
 * reference pose as a weighted sum; both compare angles through angleDiff.
 */
package com.cmcm.bodydance.utils;

import com.cmcm.bodydance.msg.bean.BodyDanceBean;
import com.cmcm.bodydance.utils.model.STMobileBodyInfo;
import com.cmcm.bodydance.utils.model.STPoint;

public class BodyUtils {
    /**
     * Direction of each body segment in degrees, taken from Math.atan2, so each value lies in
     * -180..180; 0 points toward +x and 90 toward +y in the pose's coordinates. Names follow
     * computeAngles' unmirrored branch: leftUpperArmAngle is left shoulder to left elbow, a lap is
     * waist to knee, and a shank is knee to foot.
     */
    public static class BodyAngle {
        public double headAngle;
        public double shoulderAngle;
        public double leftUpperArmAngle;
        public double rightUpperArmAngle;
        public double leftForeArmAngle;
        public double rightForeArmAngle;
        public double waistAngle;
        public double leftLapAngle;
        public double rightLapAngle;
        public double leftShankAngle;
        public double rightShankAngle;
    }

    /**
     * Requires bodyInfo.points to hold at least 14 entries, indices 0..13. It changes those points
     * in place before reading them, so the caller's STMobileBodyInfo keeps the new coordinates and
     * a second call on the same object would transform them again. Only rotate values 90 and 270
     * change coordinates; any other value leaves them as given.
     */
    private static BodyDanceBean.Pose buildPose(STMobileBodyInfo bodyInfo, int frameWidth, int frameHeight, int rotate, boolean front) {
        String.format(
                "STBody: 头(%d,%d),脖子(%d,%d),左肩(%d,%d),左肘(%d,%d),左手(%d,%d),右肩(%d,%d),右肘(%d,%d),"
                        + "右手(%d,%d),左腰(%d,%d),左膝(%d,%d),左脚(%d,%d),右腰(%d,%d),右膝(%d,%d),右脚(%d,%d)",
                (int) bodyInfo.points[0].x, (int) bodyInfo.points[0].y,
                (int) bodyInfo.points[1].x, (int) bodyInfo.points[1].y,
                (int) bodyInfo.points[5].x, (int) bodyInfo.points[5].y,
                (int) bodyInfo.points[6].x, (int) bodyInfo.points[6].y,
                (int) bodyInfo.points[7].x, (int) bodyInfo.points[7].y,
                (int) bodyInfo.points[2].x, (int) bodyInfo.points[2].y,
                (int) bodyInfo.points[3].x, (int) bodyInfo.points[3].y,
                (int) bodyInfo.points[4].x, (int) bodyInfo.points[4].y,
                (int) bodyInfo.points[11].x, (int) bodyInfo.points[11].y,
                (int) bodyInfo.points[12].x, (int) bodyInfo.points[12].y,
                (int) bodyInfo.points[13].x, (int) bodyInfo.points[13].y,
                (int) bodyInfo.points[8].x, (int) bodyInfo.points[8].y,
                (int) bodyInfo.points[9].x, (int) bodyInfo.points[9].y,
                (int) bodyInfo.points[10].x, (int) bodyInfo.points[10].y
        );

        // At 270 each point maps (x, y) to (frameHeight - y, frameWidth - x); in a 640x480 frame,
        // (100, 50) becomes (430, 540).
        if (rotate == 270) {
            for (STPoint point : bodyInfo.points) {
                // x is saved first because the next line overwrites it before the new y is
                // computed from it.
                float t = point.x;
                point.x = frameHeight - point.y;
                point.y = frameWidth - t;
            }
        }

        // At 90 the coordinates are only swapped, so (100, 50) becomes (50, 100), with no
        // subtraction from the frame size.
        if (rotate == 90) {
            for (STPoint point : bodyInfo.points) {
                float t = point.x;
                point.x = point.y;
                point.y = t;
            }
        }

        BodyDanceBean.Pose curPose = new BodyDanceBean.Pose();
        curPose.points = new BodyDanceBean.Points();
        // Each joint list is cleared here and then gets x at index 0 and y at index 1, so it ends
        // as exactly [x, y], the two indices computeAngles reads.
        curPose.points.head.clear();
        curPose.points.jaw.clear();
        curPose.points.leftShoulder.clear();
        curPose.points.leftElbow.clear();
        curPose.points.leftHand.clear();
        curPose.points.rightShoulder.clear();
        curPose.points.rightElbow.clear();
        curPose.points.rightHand.clear();
        curPose.points.leftWaist.clear();
        curPose.points.leftKnee.clear();
        curPose.points.leftFoot.clear();
        curPose.points.rightWaist.clear();
        curPose.points.rightKnee.clear();
        curPose.points.rightFoot.clear();

        // This runs after the 270 rotation and mirrors the already rotated x. Combined, (x, y)
        // ends at (y, frameWidth - x): (100, 50) becomes (50, 540) in a 640x480 frame. With rotate
        // 90 the front flag changes nothing here.
        if (front && rotate == 270) { // 如果是前置摄像头，水平翻转
            for (STPoint point : bodyInfo.points) {
                point.x = frameHeight - point.x;
            }
        }

        // x分量
        curPose.points.head.add(0, bodyInfo.points[0].x); // 头
        curPose.points.jaw.add(0, bodyInfo.points[1].x); // 脖子
        // Left-side joints come from detector indices 5..7 and 11..13 and right-side joints from
        // 2..4 and 8..10; changing an index here swaps limbs in every angle computed later.
        curPose.points.leftShoulder.add(0, bodyInfo.points[5].x); // 左肩
        curPose.points.leftElbow.add(0, bodyInfo.points[6].x); // 左肘
        curPose.points.leftHand.add(0, bodyInfo.points[7].x); // 左手
        curPose.points.rightShoulder.add(0, bodyInfo.points[2].x); // 右肩
        curPose.points.rightElbow.add(0, bodyInfo.points[3].x); // 右肘
        curPose.points.rightHand.add(0, bodyInfo.points[4].x); // 右手
        curPose.points.leftWaist.add(0, bodyInfo.points[11].x); // 左腰
        curPose.points.leftKnee.add(0, bodyInfo.points[12].x); // 左膝
        curPose.points.leftFoot.add(0, bodyInfo.points[13].x); // 左脚
        curPose.points.rightWaist.add(0, bodyInfo.points[8].x); // 右腰
        curPose.points.rightKnee.add(0, bodyInfo.points[9].x); // 右膝
        curPose.points.rightFoot.add(0, bodyInfo.points[10].x); // 右脚

        // y分量
        curPose.points.head.add(1, bodyInfo.points[0].y); // 头
        // The y values must be added after the x values, since List.add(1, ...) throws unless the
        // list already holds its x at index 0.
        curPose.points.jaw.add(1, bodyInfo.points[1].y); // 脖子
        curPose.points.leftShoulder.add(1, bodyInfo.points[5].y); // 左肩
        curPose.points.leftElbow.add(1, bodyInfo.points[6].y); // 左肘
        curPose.points.leftHand.add(1, bodyInfo.points[7].y); // 左手
        curPose.points.rightShoulder.add(1, bodyInfo.points[2].y); // 右肩
        curPose.points.rightElbow.add(1, bodyInfo.points[3].y); // 右肘
        curPose.points.rightHand.add(1, bodyInfo.points[4].y); // 右手
        curPose.points.leftWaist.add(1, bodyInfo.points[11].y); // 左腰
        curPose.points.leftKnee.add(1, bodyInfo.points[12].y); // 左膝
        curPose.points.leftFoot.add(1, bodyInfo.points[13].y); // 左脚
        curPose.points.rightWaist.add(1, bodyInfo.points[8].y); // 右腰
        curPose.points.rightKnee.add(1, bodyInfo.points[9].y); // 右膝
        curPose.points.rightFoot.add(1, bodyInfo.points[10].y); // 右脚

        return curPose;
    }
    /**
     * Back-camera path: no front flip and unmirrored angles. Like every buildPose caller, it
     * leaves bodyInfo's points rotated.
     */
    public static BodyAngle toBodyAngle(STMobileBodyInfo bodyInfo, int frameWidth, int frameHeight, int rotate) {
        return computeAngles(buildPose(bodyInfo,frameWidth,frameHeight,rotate,false),false);
    }
    /**
     * Each angle is the direction of the vector from the first joint to the second, via atan2(dy,
     * dx) in degrees; a shoulder at (100, 100) and an elbow at (110, 110) give 45. Every list
     * needs x at index 0 and y at index 1, as buildPose produces. Coincident joints give atan2(0,
     * 0) = 0, not an error.
     */
    public static BodyAngle computeAngles(BodyDanceBean.Pose pose, boolean mirror) {
        BodyAngle angle = new BodyAngle();

        // When mirrored, each left field is computed from the right-side joints and vice versa.
        // The shoulder and waist vectors also run from the left joint to the right one instead of
        // right to left, which turns those two angles by 180 degrees. The head angle is the same
        // in both branches.
        if (mirror) {
            angle.headAngle = Math.toDegrees(Math.atan2(pose.points.jaw.get(1) - pose.points.head.get(1), pose.points.jaw.get(0) - pose.points.head.get(0)));
            angle.shoulderAngle = Math.toDegrees(Math.atan2(pose.points.leftShoulder.get(1) - pose.points.rightShoulder.get(1), pose.points.leftShoulder.get(0) - pose.points.rightShoulder.get(0)));
            angle.leftUpperArmAngle = Math.toDegrees(Math.atan2(pose.points.rightElbow.get(1) - pose.points.rightShoulder.get(1), pose.points.rightElbow.get(0) - pose.points.rightShoulder.get(0)));
            angle.rightUpperArmAngle = Math.toDegrees(Math.atan2(pose.points.leftElbow.get(1) - pose.points.leftShoulder.get(1), pose.points.leftElbow.get(0) - pose.points.leftShoulder.get(0)));
            angle.leftForeArmAngle = Math.toDegrees(Math.atan2(pose.points.rightHand.get(1) - pose.points.rightElbow.get(1), pose.points.rightHand.get(0) - pose.points.rightElbow.get(0)));
            angle.rightForeArmAngle = Math.toDegrees(Math.atan2(pose.points.leftHand.get(1) - pose.points.leftElbow.get(1), pose.points.leftHand.get(0) - pose.points.leftElbow.get(0)));

            angle.waistAngle = Math.toDegrees(Math.atan2(pose.points.leftWaist.get(1) - pose.points.rightWaist.get(1), pose.points.leftWaist.get(0) - pose.points.rightWaist.get(0)));
            angle.leftLapAngle = Math.toDegrees(Math.atan2(pose.points.rightKnee.get(1) - pose.points.rightWaist.get(1), pose.points.rightKnee.get(0) - pose.points.rightWaist.get(0)));
            angle.rightLapAngle = Math.toDegrees(Math.atan2(pose.points.leftKnee.get(1) - pose.points.leftWaist.get(1), pose.points.leftKnee.get(0) - pose.points.leftWaist.get(0)));
            angle.leftShankAngle = Math.toDegrees(Math.atan2(pose.points.rightFoot.get(1) - pose.points.rightKnee.get(1), pose.points.rightFoot.get(0) - pose.points.rightKnee.get(0)));
            angle.rightShankAngle = Math.toDegrees(Math.atan2(pose.points.leftFoot.get(1) - pose.points.leftKnee.get(1), pose.points.leftFoot.get(0) - pose.points.leftKnee.get(0)));
        } else {
            // Unmirrored: each field uses the joints of its own side, and the shoulder and waist
            // vectors run from the left joint to the right one.
            angle.headAngle = Math.toDegrees(Math.atan2(pose.points.jaw.get(1) - pose.points.head.get(1), pose.points.jaw.get(0) - pose.points.head.get(0)));
            angle.shoulderAngle = Math.toDegrees(Math.atan2(pose.points.rightShoulder.get(1) - pose.points.leftShoulder.get(1), pose.points.rightShoulder.get(0) - pose.points.leftShoulder.get(0)));
            angle.leftUpperArmAngle = Math.toDegrees(Math.atan2(pose.points.leftElbow.get(1) - pose.points.leftShoulder.get(1), pose.points.leftElbow.get(0) - pose.points.leftShoulder.get(0)));
            angle.rightUpperArmAngle = Math.toDegrees(Math.atan2(pose.points.rightElbow.get(1) - pose.points.rightShoulder.get(1), pose.points.rightElbow.get(0) - pose.points.rightShoulder.get(0)));
            angle.leftForeArmAngle = Math.toDegrees(Math.atan2(pose.points.leftHand.get(1) - pose.points.leftElbow.get(1), pose.points.leftHand.get(0) - pose.points.leftElbow.get(0)));
            angle.rightForeArmAngle = Math.toDegrees(Math.atan2(pose.points.rightHand.get(1) - pose.points.rightElbow.get(1), pose.points.rightHand.get(0) - pose.points.rightElbow.get(0)));

            angle.waistAngle = Math.toDegrees(Math.atan2(pose.points.rightWaist.get(1) - pose.points.leftWaist.get(1), pose.points.rightWaist.get(0) - pose.points.leftWaist.get(0)));
            angle.leftLapAngle = Math.toDegrees(Math.atan2(pose.points.leftKnee.get(1) - pose.points.leftWaist.get(1), pose.points.leftKnee.get(0) - pose.points.leftWaist.get(0)));
            angle.rightLapAngle = Math.toDegrees(Math.atan2(pose.points.rightKnee.get(1) - pose.points.rightWaist.get(1), pose.points.rightKnee.get(0) - pose.points.rightWaist.get(0)));
            angle.leftShankAngle = Math.toDegrees(Math.atan2(pose.points.leftFoot.get(1) - pose.points.leftKnee.get(1), pose.points.leftFoot.get(0) - pose.points.leftKnee.get(0)));
            angle.rightShankAngle = Math.toDegrees(Math.atan2(pose.points.rightFoot.get(1) - pose.points.rightKnee.get(1), pose.points.rightFoot.get(0) - pose.points.rightKnee.get(0)));
        }

        return angle;
    }

    /**
     * Returns the smaller gap between two directions, always within 0..180. Example: a = -150, b =
     * 100 gives |−250| % 360 = 250, which is folded to 360 - 250 = 110. A NaN input yields NaN,
     * which fails every > or <= comparison its callers make, so that segment passes in matchPose
     * and is skipped in poseSimilarity.
     */
    private static double angleDiff(double a, double b) {
        double d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }

    /**
     * Codes select segments: 1 head, 2 shoulder, 3/4 upper arms, 5/6 forearms, 7 waist, 8/9 laps
     * and 10/11 shanks. Other codes match no case and are ignored, and a repeated code is checked
     * twice. Returns false as soon as one segment is more than 50 degrees off, otherwise true.
     */
    public static boolean matchPose(BodyAngle ori, BodyAngle cur, int ...joints) {

        String.format(
                "matchPose: 头 %f 肩膀 %f 左胳膊 %f 右胳膊 %f 左前臂 %f 右前臂 %f 腰 %f 左大腿 %f 右大腿 %f 左小腿 %f 右小腿 %f",
                Math.abs(ori.headAngle - cur.headAngle),
                Math.abs(ori.shoulderAngle - cur.shoulderAngle),
                Math.abs(ori.leftUpperArmAngle - cur.leftUpperArmAngle),
                Math.abs(ori.rightUpperArmAngle - cur.rightUpperArmAngle),
                Math.abs(ori.leftForeArmAngle - cur.leftForeArmAngle),
                Math.abs(ori.rightForeArmAngle - cur.rightForeArmAngle),
                Math.abs(ori.waistAngle - cur.waistAngle),
                Math.abs(ori.leftLapAngle - cur.leftLapAngle),
                Math.abs(ori.rightLapAngle - cur.rightLapAngle),
                Math.abs(ori.leftShankAngle - cur.leftShankAngle),
                Math.abs(ori.rightShankAngle - cur.rightShankAngle));

        // The bound is fixed at five, whatever joints.length is: fewer entries throw
        // ArrayIndexOutOfBoundsException, and entries after the fifth are never read.
        for (int j = 0; j < 5; j++) {
            switch (joints[j]) {
                case 1: // 头
                    // The comparison is strict, so a difference of exactly 50 still passes.
                    // Differences are wrapped, so 170 and -170 count as 20 apart.
                    if (angleDiff(ori.headAngle, cur.headAngle) > 50) return false;
                    break;
                case 2: // 肩膀
                    if (angleDiff(ori.shoulderAngle, cur.shoulderAngle) > 50) return false;
                    break;
                case 3: // 左胳膊
                    if (angleDiff(ori.leftUpperArmAngle, cur.leftUpperArmAngle) > 50) return false;
                    break;
                case 4: // 右胳膊
                    if (angleDiff(ori.rightUpperArmAngle, cur.rightUpperArmAngle) > 50) return false;
                    break;
                case 5: // 左前臂
                    if (angleDiff(ori.leftForeArmAngle, cur.leftForeArmAngle) > 50) return false;
                    break;
                case 6: // 右前臂
                    if (angleDiff(ori.rightForeArmAngle, cur.rightForeArmAngle) > 50) return false;
                    break;
                case 7: // 腰
                    if (angleDiff(ori.waistAngle, cur.waistAngle) > 50) return false;
                    break;
                case 8: // 左大腿
                    if (angleDiff(ori.leftLapAngle, cur.leftLapAngle) > 50) return false;
                    break;
                case 9: // 右大腿
                    if (angleDiff(ori.rightLapAngle, cur.rightLapAngle) > 50) return false;
                    break;
                case 10: // 左小腿
                    if (angleDiff(ori.leftShankAngle, cur.leftShankAngle) > 50) return false;
                    break;
                case 11: // 右小腿
                    if (angleDiff(ori.rightShankAngle, cur.rightShankAngle) > 50) return false;
                    break;
            }
        }
        return true;
    }

    /**
     * The reference angles are always computed unmirrored. The detected body, only bodyInfos[0],
     * goes through buildPose and computeAngles with the front flag, so a front-camera frame is
     * both flipped (at rotate 270) and mirrored. bodyInfos must be non-empty, and its points are
     * changed in place even when the method then returns 0.
     */
    public static double poseSimilarity(BodyDanceBean.Pose ori, STHumanAction curDetect, double scoreStandard, int frameWidth, int frameHeight, int rotate, boolean front) {
        BodyAngle standardAngle = computeAngles(ori,false);
        BodyAngle curAngle = computeAngles(buildPose(curDetect.bodyInfos[0], frameWidth, frameHeight, rotate, front), front);
        String.format(
                "matchPose: 头 %f 肩膀 %f 左胳膊 %f 右胳膊 %f 左前臂 %f 右前臂 %f 腰 %f 左大腿 %f 右大腿 %f 左小腿 %f 右小腿 %f",
                Math.abs(standardAngle.headAngle - curAngle.headAngle),
                Math.abs(standardAngle.shoulderAngle - curAngle.shoulderAngle),
                Math.abs(standardAngle.leftForeArmAngle - curAngle.leftForeArmAngle),
                Math.abs(standardAngle.rightForeArmAngle - curAngle.rightForeArmAngle),
                Math.abs(standardAngle.leftUpperArmAngle - curAngle.leftUpperArmAngle),
                Math.abs(standardAngle.rightUpperArmAngle - curAngle.rightUpperArmAngle),
                Math.abs(standardAngle.waistAngle - curAngle.waistAngle),
                Math.abs(standardAngle.leftLapAngle - curAngle.leftLapAngle),
                Math.abs(standardAngle.rightLapAngle - curAngle.rightLapAngle),
                Math.abs(standardAngle.leftShankAngle - curAngle.leftShankAngle),
                Math.abs(standardAngle.rightShankAngle - curAngle.rightShankAngle));
        // Without weights there is nothing to score, so 0 is returned after the angle work has
        // already run.
        BodyDanceBean.Weights weights = ori.weights;
        if (weights == null) {
            return 0;
        }
        double curScore = 0.0d;
        // Each of the 11 segments adds (1 - diff / scoreStandard) * weight when diff <=
        // scoreStandard, and nothing otherwise, so a perfect match yields the sum of all weights.
        // Example: with scoreStandard 40 and weight 0.2, diff 10 adds 0.75 * 0.2 = 0.15, diff 40
        // adds 0, and diff 41 is skipped.
        for (int i = 1; i <= 11; i++) {
            double curDegDiff = -1;
            switch (i) {
                case 1: // 头
                    curDegDiff = angleDiff(standardAngle.headAngle, curAngle.headAngle);
                    // The negated form also skips a NaN difference, since NaN <= scoreStandard is
                    // false. scoreStandard must be positive: at 0, an exact match computes 0 / 0
                    // and turns the whole total into NaN.
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.head;
                    break;
                case 2: // 肩膀
                    curDegDiff = angleDiff(standardAngle.shoulderAngle, curAngle.shoulderAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.shoulder;
                    break;
                case 3: // 左胳膊
                    curDegDiff = angleDiff(standardAngle.leftUpperArmAngle, curAngle.leftUpperArmAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.leftUpperArm;
                    break;
                case 4: // 右胳膊
                    curDegDiff = angleDiff(standardAngle.rightUpperArmAngle, curAngle.rightUpperArmAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.rightUpperArm;
                    break;
                case 5: // 左前臂
                    curDegDiff = angleDiff(standardAngle.leftForeArmAngle, curAngle.leftForeArmAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.leftForeArm;
                    break;
                case 6: // 右前臂
                    curDegDiff = angleDiff(standardAngle.rightForeArmAngle, curAngle.rightForeArmAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.rightForeArm;
                    break;
                case 7: // 腰
                    curDegDiff = angleDiff(standardAngle.waistAngle, curAngle.waistAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.waist;
                    break;
                case 8: // 左大腿
                    curDegDiff = angleDiff(standardAngle.leftLapAngle, curAngle.leftLapAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.leftLap;
                    break;
                case 9: // 右大腿
                    curDegDiff = angleDiff(standardAngle.rightLapAngle, curAngle.rightLapAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.rightLap;
                    break;
                case 10: // 左小腿
                    curDegDiff = angleDiff(standardAngle.leftShankAngle, curAngle.leftShankAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.leftShank;
                    break;
                case 11: // 右小腿
                    curDegDiff = angleDiff(standardAngle.rightShankAngle, curAngle.rightShankAngle);
                    if (!(curDegDiff <= scoreStandard)) continue;
                    curScore += (1 - curDegDiff / scoreStandard) * weights.rightShank;
                    break;
            }
        }
        return curScore;
    }
}
