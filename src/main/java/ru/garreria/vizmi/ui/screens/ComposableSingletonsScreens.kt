package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances, keyed for recomposition, used by the screens.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ScreensKt` {
    /**
     * The key is a fixed group identity for the lambda's body in the composition. Keep every key
     * in this object distinct, and do not change a key once it is in use. Changing one makes the
     * runtime treat the body as a new group, so state remembered inside it starts over.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1743383245, false, ComposableSingletonsScreens1) as Function3<RowScope, Composer, Int, Unit>
    /**
     * All vals are built together, in declaration order, the first time anything reads this
     * object. Class initialization does the building, so concurrent first reads from several
     * threads still see one instance per val.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-237831910, false, ComposableSingletonsScreens24) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A Function2 here takes no arguments of its own. It only takes the Composer and the
     * change-flag Int that every composable call carries, so it fits a slot declared as a plain
     * composable lambda with no parameters.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2108179775, false, ComposableSingletonsScreens35) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1959003402, false, ComposableSingletonsScreens46) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(187563063, false, ComposableSingletonsScreens57) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1960837768, false, ComposableSingletonsScreens68) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-279867883, false, ComposableSingletonsScreens79) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1430156446, false, ComposableSingletonsScreens90) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1013653119, false, ComposableSingletonsScreens101) as Function2<Composer, Int, Unit>
    /**
     * The number in the block name does not follow the number in the val name. lambda_10 wraps
     * block 2, and lambda_100 wraps block 3. Find a val's body by the block name passed in, not by
     * its own suffix.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1126794198, false, ComposableSingletonsScreens2) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-116462997, false, ComposableSingletonsScreens13) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1934080194, false, ComposableSingletonsScreens16) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-75612888, false, ComposableSingletonsScreens17) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-609442562, false, ComposableSingletonsScreens18) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(543620811, false, ComposableSingletonsScreens19) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(899352891, false, ComposableSingletonsScreens20) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1723942386, false, ComposableSingletonsScreens21) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2034720851, false, ComposableSingletonsScreens22) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(546437665, false, ComposableSingletonsScreens23) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1296038049, false, ComposableSingletonsScreens25) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(361401338, false, ComposableSingletonsScreens26) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2013262981, false, ComposableSingletonsScreens27) as Function2<Composer, Int, Unit>
    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-968475419, false, ComposableSingletonsScreens28) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1908576392, false, ComposableSingletonsScreens29) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_25: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2043809134, false, ComposableSingletonsScreens30) as Function2<Composer, Int, Unit>
    internal val lambda_26: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-889965234, false, ComposableSingletonsScreens31) as Function2<Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1576807227, false, ComposableSingletonsScreens32) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> =
        composableLambdaInstance(211264100, false, ComposableSingletonsScreens33) as Function2<Composer, Int, Unit>
    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1505013147, false, ComposableSingletonsScreens34) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1314500294, false, ComposableSingletonsScreens36) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1709658390, false, ComposableSingletonsScreens37) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1040747552, false, ComposableSingletonsScreens38) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(999466654, false, ComposableSingletonsScreens39) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1633708281, false, ComposableSingletonsScreens40) as Function2<Composer, Int, Unit>
    internal val lambda_35: Function2<Composer, Int, Unit> =
        composableLambdaInstance(506331736, false, ComposableSingletonsScreens41) as Function2<Composer, Int, Unit>
    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1481408471, false, ComposableSingletonsScreens42) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-672793835, false, ComposableSingletonsScreens43) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1051946320, false, ComposableSingletonsScreens44) as Function2<Composer, Int, Unit>
    internal val lambda_39: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2129047473, false, ComposableSingletonsScreens45) as Function2<Composer, Int, Unit>
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1013764648, false, ComposableSingletonsScreens47) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1127000342, false, ComposableSingletonsScreens48) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function2<Composer, Int, Unit> =
        composableLambdaInstance(747847857, false, ComposableSingletonsScreens49) as Function2<Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-329253296, false, ComposableSingletonsScreens50) as Function2<Composer, Int, Unit>
    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(336881859, false, ComposableSingletonsScreens51) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the only entry whose first parameter is a String rather than a RowScope. The slot
     * that receives it must declare a composable lambda taking a String. Otherwise the call fails
     * at invocation, not at startup.
     */
    internal val lambda_45: Function3<String, Composer, Int, Unit> =
        composableLambdaInstance(-405769070, false, ComposableSingletonsScreens52) as Function3<String, Composer, Int, Unit>
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(571753351, false, ComposableSingletonsScreens53) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-710418935, false, ComposableSingletonsScreens54) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-869405490, false, ComposableSingletonsScreens55) as Function2<Composer, Int, Unit>
    internal val lambda_49: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-485211211, false, ComposableSingletonsScreens56) as Function2<Composer, Int, Unit>
    internal val lambda_50: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1039449502, false, ComposableSingletonsScreens58) as Function2<Composer, Int, Unit>
    /**
     * No val here is ever reassigned. Callers can compare instances by identity and always get the
     * same object across recompositions. That stable reference is what lets a parent skip
     * recomposing a child whose only input is one of these lambdas.
     */
    internal val lambda_51: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1715581458, false, ComposableSingletonsScreens59) as Function2<Composer, Int, Unit>
    internal val lambda_52: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2036392010, false, ComposableSingletonsScreens60) as Function2<Composer, Int, Unit>
    internal val lambda_53: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1485802554, false, ComposableSingletonsScreens61) as Function2<Composer, Int, Unit>
    internal val lambda_54: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1995937841, false, ComposableSingletonsScreens62) as Function2<Composer, Int, Unit>
    internal val lambda_55: Function2<Composer, Int, Unit> =
        composableLambdaInstance(566415435, false, ComposableSingletonsScreens63) as Function2<Composer, Int, Unit>
    internal val lambda_56: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-257416333, false, ComposableSingletonsScreens64) as Function2<Composer, Int, Unit>
    internal val lambda_57: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-652163089, false, ComposableSingletonsScreens65) as Function2<Composer, Int, Unit>
    internal val lambda_58: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1334517486, false, ComposableSingletonsScreens66) as Function2<Composer, Int, Unit>
    internal val lambda_59: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1729264242, false, ComposableSingletonsScreens67) as Function2<Composer, Int, Unit>
    internal val lambda_60: Function2<Composer, Int, Unit> =
        composableLambdaInstance(139335476, false, ComposableSingletonsScreens69) as Function2<Composer, Int, Unit>
    internal val lambda_61: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1488601901, false, ComposableSingletonsScreens70) as Function2<Composer, Int, Unit>
    internal val lambda_62: Function2<Composer, Int, Unit> =
        composableLambdaInstance(806247504, false, ComposableSingletonsScreens71) as Function2<Composer, Int, Unit>
    internal val lambda_63: Function2<Composer, Int, Unit> =
        composableLambdaInstance(411500748, false, ComposableSingletonsScreens72) as Function2<Composer, Int, Unit>
    internal val lambda_64: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-270853649, false, ComposableSingletonsScreens73) as Function2<Composer, Int, Unit>
    internal val lambda_65: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-665600405, false, ComposableSingletonsScreens74) as Function2<Composer, Int, Unit>
    internal val lambda_66: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1347954802, false, ComposableSingletonsScreens75) as Function2<Composer, Int, Unit>
    internal val lambda_67: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1742701558, false, ComposableSingletonsScreens76) as Function2<Composer, Int, Unit>
    internal val lambda_68: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1959789252, false, ComposableSingletonsScreens77) as Function2<Composer, Int, Unit>
    internal val lambda_69: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1064383493, false, ComposableSingletonsScreens78) as Function2<Composer, Int, Unit>
    internal val lambda_70: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1175227258, false, ComposableSingletonsScreens80) as Function2<Composer, Int, Unit>
    internal val lambda_71: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1302174031, false, ComposableSingletonsScreens81) as Function2<Composer, Int, Unit>
    internal val lambda_72: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1723541591, false, ComposableSingletonsScreens82) as Function2<Composer, Int, Unit>
    internal val lambda_73: Function2<Composer, Int, Unit> =
        composableLambdaInstance(688492114, false, ComposableSingletonsScreens83) as Function2<Composer, Int, Unit>
    internal val lambda_74: Function2<Composer, Int, Unit> =
        composableLambdaInstance(254528433, false, ComposableSingletonsScreens84) as Function2<Composer, Int, Unit>
    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(735099027, false, ComposableSingletonsScreens85) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_76: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-179435248, false, ComposableSingletonsScreens86) as Function2<Composer, Int, Unit>
    internal val lambda_77: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-613398929, false, ComposableSingletonsScreens87) as Function2<Composer, Int, Unit>
    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1210113212, false, ComposableSingletonsScreens88) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1625878977, false, ComposableSingletonsScreens89) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2027377712, false, ComposableSingletonsScreens91) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2049670041, false, ComposableSingletonsScreens92) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(969719017, false, ComposableSingletonsScreens93) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(697664423, false, ComposableSingletonsScreens94) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_84: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1165113346, false, ComposableSingletonsScreens95) as Function2<Composer, Int, Unit>
    internal val lambda_85: Function2<Composer, Int, Unit> =
        composableLambdaInstance(3922641, false, ComposableSingletonsScreens96) as Function2<Composer, Int, Unit>
    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-552426784, false, ComposableSingletonsScreens97) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-3886562, false, ComposableSingletonsScreens98) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_88: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1757037639, false, ComposableSingletonsScreens99) as Function2<Composer, Int, Unit>
    internal val lambda_89: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-495104514, false, ComposableSingletonsScreens100) as Function2<Composer, Int, Unit>
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(326945016, false, ComposableSingletonsScreens102) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_91: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-931936765, false, ComposableSingletonsScreens103) as Function2<Composer, Int, Unit>
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-67693203, false, ComposableSingletonsScreens104) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1174187177, false, ComposableSingletonsScreens105) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_94: Function2<Composer, Int, Unit> =
        composableLambdaInstance(208937092, false, ComposableSingletonsScreens106) as Function2<Composer, Int, Unit>
    internal val lambda_95: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-357974941, false, ComposableSingletonsScreens107) as Function2<Composer, Int, Unit>
    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1647763494, false, ComposableSingletonsScreens108) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(978535399, false, ComposableSingletonsScreens109) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-26614808, false, ComposableSingletonsScreens110) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_99: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-699135144, false, ComposableSingletonsScreens111) as Function2<Composer, Int, Unit>
    internal val lambda_100: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1755847140, false, ComposableSingletonsScreens3) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1326188834, false, ComposableSingletonsScreens4) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_102: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1451344573, false, ComposableSingletonsScreens5) as Function2<Composer, Int, Unit>
    internal val lambda_103: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1908129140, false, ComposableSingletonsScreens6) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_104: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2098018766, false, ComposableSingletonsScreens7) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-110008767, false, ComposableSingletonsScreens8) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_106: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1782399416, false, ComposableSingletonsScreens9) as Function2<Composer, Int, Unit>
    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-833326696, false, ComposableSingletonsScreens10) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_108: Function2<Composer, Int, Unit> =
        composableLambdaInstance(358227807, false, ComposableSingletonsScreens11) as Function2<Composer, Int, Unit>
    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1246920653, false, ComposableSingletonsScreens12) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1955411441, false, ComposableSingletonsScreens14) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_111: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1321795532, false, ComposableSingletonsScreens15) as Function2<Composer, Int, Unit>
}
