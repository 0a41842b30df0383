/*
 * Lists the RKNN model files used by the detectors as constants of one singleton. Each constant
 * pairs an input width and height with a FileCacheInfo built by fileCache from a base name and an
 * MD5 string. An optional config map is read back through RkModelMeta's typed getters. Properties
 * initialize in declaration order on first access, so the directory values declared first are set
 * before any fileCache call uses them.
 */
package com.beldavel.libs.myknn.rknn

import com.beldavel.libs.mykcv.util.FileCacheInfo
import com.beldavel.libs.myknn.model.BhPerson
import com.beldavel.libs.myknn.model.ClassifyResult

object RkModelFiles {
    /**
     * Every entry relies on this default, so moving this declaration below the model constants
     * would leave it unset when they are built.
     */
    private val sRelDir = "ai_models/RK3588/1.5.0"
    private val sUrlDir = "https://files.example/assets/cv/models/RK3588/1.5.0"

    /**
     * The .rknn extension is added here, so callers pass the base name only. For example,
     * "arcface_webface_r50-i8" becomes "ai_models/RK3588/1.5.0/arcface_webface_r50-i8.rknn" as the
     * relative path, and the same name under sUrlDir forms the second argument.
     */
    private fun fileCache(filename: String, md5: String, relDir: String = sRelDir, urlDir: String = sUrlDir): FileCacheInfo {
        return FileCacheInfo(
            "$relDir/$filename.rknn",
            "$urlDir/$filename.rknn",
            md5
        )
    }

    val movenet_thunder_4 = RkModelMeta(
        256, 256, fileCache("movenet_thunder_4-i8", "3BFAF46377FC042CDBEF8DCCF202DDF6"),
        mapOf("num" to 17),
    )
    /**
     * Thresholds are Float literals because getFloat casts with as Float?. Writing 0.35, a Double,
     * would throw ClassCastException when read.
     */
    val scrfd_640x384 = RkModelMeta(
        640, 384, fileCache("scrfd_2.5g_bnkps_shape384x640-i8", "45FBE3B892905217AE1B2E774F6F2CCB"),
        mapOf("confTh" to 0.35f, "nmsTh" to 0.45f),
    )
    val scrfd_320 = RkModelMeta(
        320, 320, fileCache("scrfd_2.5g_bnkps_shape320x320-i8", "D028353C33C5B4AFCF66EEF5E57D2AC2"),
        mapOf("confTh" to 0.35f, "nmsTh" to 0.45f),
    )
    val arcface = RkModelMeta(
        112, 112, fileCache("arcface_webface_r50-i8", "4E0EE04E788287A47ACE817262731741"),
        mapOf("version" to 2),
    )

    val yolov8n_640x384 = RkModelMeta(
        640, 384, fileCache("yolov8n_640x384-i8", "CB1AE357C3FA6893CD604A93F9554E4B"),
        mapOf("confTh" to 0.35f, "nmsTh" to 0.45f, "classNum" to 80),
    )
    val yolov5s_relu = RkModelMeta(
        640, 640, fileCache("yolov5s_relu-i8", "07EFC3EFE4127B65FCB86E7D4ECDE8C2"),
        mapOf("confTh" to 0.35f, "nmsTh" to 0.45f),
    )
    /**
     * Width comes before height in the constructor, while file names list the shape the other way
     * round. So bh_384x640 is built as w=640, h=384.
     */
    val bh_640x384 = RkModelMeta(
        640, 384, fileCache("bh_384x640_241101-i8", "AFFC4A96EED147A38AAD4A252B420439"),
        mapOf("classNum" to 2, "labels" to BhPerson.sLabels, "confTh" to 0.45f, "nmsTh" to 0.5f),
    )
    /**
     * This base name has no -i8 suffix, unlike most entries, and fileCache adds only .rknn. The
     * 18-value anchors array is non-empty, so getAnchors returns it instead of its default.
     */
    val person_640x384 = RkModelMeta(
        640, 384, fileCache("bh_640x384_231015", "E9BAE46819AF00176DCADD8140A3413B"),
                    mapOf(
                        "decode" to 1,
                        "classNum" to 2,
                        "anchors" to floatArrayOf(20f,80f, 30f,30f, 80f,20f, 40f,160f, 60f,60f, 160f,40f, 60f,240f, 90f,90f, 240f,60f),
                        "labels" to BhPerson.sLabels,
                        "confTh" to 0.35f,
                        "nmsTh" to 0.5f,
                    )
    )
    /**
     * Uses the same config values as person_640x384 but in separate map and array instances, so
     * editing one leaves the other unchanged.
     */
    val person_256x256 = RkModelMeta(
        256, 256, fileCache("bh_256x256", "86A7578D202185D196A1E745E23DCB27"),
        mapOf(
            "decode" to 1,
            "classNum" to 2,
            "anchors" to floatArrayOf(20f,80f, 30f,30f, 80f,20f, 40f,160f, 60f,60f, 160f,40f, 60f,240f, 90f,90f, 240f,60f),
            "labels" to BhPerson.sLabels,
            "confTh" to 0.35f,
            "nmsTh" to 0.5f,
        )
    )
    val yolov8s_pose_384x640 = RkModelMeta(
        640, 384, fileCache("yolov8s-pose_384x640-i8", "403E41871B7C2DB47ED46D21E023B61C"),
        mapOf("confTh" to 0.5f, "nmsTh" to 0.5f, "num" to 17),
    )
    /**
     * The name's 320x544 reads height first, giving w=544, h=320.
     */
    val yolov8s_pose_320x544 = RkModelMeta(
        544, 320, fileCache("yolov8s-pose_320x544-i8", "DFC327EC70EAA65529F4C3A19EA1195B"),
        mapOf("confTh" to 0.5f, "nmsTh" to 0.5f, "num" to 17),
    )

    /**
     * Has no config map, so every RkModelMeta getter on this entry returns whatever default it is
     * passed.
     */
    val shoe_224x224_kknet = RkModelMeta(
        224, 224, fileCache("shoe_kknet_240617", "15CB2E1819F53759E7F4E8456B7FE56B"),
    )
    /**
     * The anchor array repeats the same three pairs in each of its three groups of six values.
     */
    val medball_960x288 = RkModelMeta(
        960, 288, fileCache("medball_288x960_240706-i8", "F580646D25C21C8E39C96A456563A21E"),
        mapOf(
            "decode" to 1,
            "classNum" to 1,
            "anchors" to floatArrayOf(10f, 10f, 30f, 30f, 50f, 50f,   10f, 10f, 30f, 30f, 50f, 50f,  10f, 10f, 30f, 30f, 50f, 50f),
            "labels" to listOf("medball"),
            "confTh" to 0.25f,
            "nmsTh" to 0.25f,
        )
    )
    val volleyball_640x384 = RkModelMeta(
        640, 384, fileCache("volleyball_384x640_240927-i8", "E122FAB2E3694F231736145D01C58755"),
        mapOf("classNum" to 1, "labels" to listOf("volleyball"), "confTh" to 0.35f, "nmsTh" to 0.25f),
    )
    val sar_board_640x384 = RkModelMeta(
        640, 384, fileCache("sar_board_640x384_v2", "817060459A842A7BC54BFA544331D7E9"),
        mapOf(
            "decode" to 1,
            "classNum" to 1,
            "anchors" to floatArrayOf(30f, 30f, 60f, 60f, 90f, 90f,   60f, 60f, 90f, 90f, 120f, 120f,   90f, 90f, 150f, 150f, 210f, 210f),
            "labels" to listOf("board"),
            "confTh" to 0.55f,
            "nmsTh" to 0.45f,
        )
    )
    val eyepatch_128x128 = RkModelMeta(
        128, 128, fileCache("eyepatch_128x128_241107-i8", "96D6BE5406A1CE2D98E5D8D6501CB245"),
        mapOf("classNum" to 1, "labels" to listOf("eyepatch"), "confTh" to 0.25f, "nmsTh" to 0.45f),
    )
    val hand_224x224 = RkModelMeta(
        224, 224, fileCache("hand_224x224_240807-i8", "C73C072B1FE44EFF25BB286E6DA027BA"),
        mapOf(
            "decode" to 1,
            "classNum" to 1,
            "anchors" to floatArrayOf(56f, 53f, 96f, 73f, 79f, 94f,   102f, 92f, 95f, 115f, 127f, 89f,   121f, 114f, 117f, 147f, 153f, 136f),
            "labels" to listOf("hand"),
            "confTh" to 0.3f,
            "nmsTh" to 0.45f,
        )
    )
    val football_640x384 = RkModelMeta(
        640, 384, fileCache("football_384x640_240927-i8", "1BB3C38F2FCB822661441F45023AE26A"),
        mapOf(
            "classNum" to 1,
            "labels" to listOf("ball"),
            "confTh" to 0.5f,
            "nmsTh" to 0.25f,
        )
    )
    val football_64x64 = RkModelMeta(
        64, 64, fileCache("football_64x64_241009-i8", "BF8B2A9E6E9D3B6BFA5C57C67E32E2A4"),
        mapOf(
            "classNum" to 1,
            "labels" to listOf("ball"),
            "confTh" to 0.3f,
            "nmsTh" to 0.25f,
        ),
    )
    /**
     * Like shoe_224x224_kknet, it has no config, and the 192x384 name gives w=384, h=192.
     */
    val sar_blob = RkModelMeta(
        384, 192, fileCache("sar_blob_192x384_240906-i8", "FE34BDFF6BBABB8D70E0A943E6FC68EE")
    )
    /**
     * Has three labels but no classNum, so getInt("classNum", d) returns d rather than 3.
     */
    val rope_224x224 = RkModelMeta(
        224, 224, fileCache("rope_224x224_250121-i8", "6BF178F63BAE8E5AD415438CABD47154"),
        mapOf("labels" to listOf("F", "T", "miss")),
    )
    val basketball_640x384 = RkModelMeta(
        640, 384, fileCache("basketball_384x640_241010-i8", "180AF934EC7B528E3070A6CBCB86F01D"),
        mapOf("classNum" to 1, "labels" to listOf("ball"), "confTh" to 0.35f, "nmsTh" to 0.25f),
    )
    val pole_544x960 = RkModelMeta(
        960, 544, fileCache("pole_8n_544x960_241224-i8", "01806B521464F09EFDAA08DFAFB147C0"),
        mapOf("classNum" to 2, "labels" to listOf("up", "down"), "confTh" to 0.3f, "nmsTh" to 0.25f),
    )
    /**
     * Labels come from ClassifyResult instead of a literal list, and getLabels falls back to its
     * default only if that list is empty.
     */
    val backhand_224x224 = RkModelMeta(
        224, 224, fileCache("backhand_224x224_250107-i8", "FC4EE5B81BD7134913D587B91BB294A1"),
        mapOf("labels" to ClassifyResult.sLabelsBinary),
    )
}
