/*
 * Holds the fixed vocabularies of the model runtime: transformer and estimator codes, model kinds,
 * action names and aggregation types. Each enum builds its lookup tables once in a static block
 * and wraps them unmodifiable, so they are read-only afterwards. String lookups never throw on
 * unknown input; each falls back to a default constant or, for class names, to a message string.
 * Resolving an action with a code reads the Estimators enum, so it also initialises that enum.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Constants implements Serializable {

    /**
     * Codes of transformer steps; each constant's name is also the simple name of the class it
     * resolves to. The table is keyed by name, not ordinal, so reordering constants does not
     * change lookups.
     */
    public enum Transformers implements Serializable {
        DP,
        PNIA,
        Clipper,
        BINNING,
        ASVR,
        PCCAT,
        OOH,
        CRED1b1,
        PNIA2,
        PNIA3,
        SRDT4,
        Clipper2,
        SquareClipper,
        BTRANSF_CLIP_NO_POLY,
        PTM2,
        BTRANSF4,
        CubeClipper,
        UNIF3,
        DIFF3,
        PNI2,
        PNI,
        ASVC,
        RBFSampler,
        CRED1,
        TextVectorizer,
        RATIO3,
        InverseClipper,
        BTRANSF6,
        SCTXT4,
        ORDCAT2,
        GS,
        RDT5,
        PDM3,
        Nystroem,
        RDT3,
        PDM2,
        PCS,
        RST,
        StandardScaler,
        CALIB,
        BINNING2,
        NDC,
        LINK,
        BIND,
        FDFEATS,
        FDFEATSPDM3,
        ST,
        PPCA,
        BaselineExtractor,
        KMeans,
        VWConverter,
        VWTXT2,
        HISTREG,
        BASEDEV,
        STANDRDT5,
        MCPICK,
        MSFEATS,
        FMULTINTER,
        SeriesScaling,
        SCALESTANDRDT5;

        /**
         * Derives the transformer package from this enum's own package by replacing "common" with
         * "transformers", e.g. code PNIA resolves to com.dorralin.transformers.<same
         * subpackage>.PNIA. String.replace swaps every occurrence of "common", not only the first.
         */
        private static final String PACKAGE = Transformers.class.getPackage().getName().replace("common", "transformers") + ".";

        /**
         * Code-to-qualified-class-name table, filled once in the static block below.
         */
        private static final Map<String, String> CODE_TO_CLASS_TRANSFORMER;

        static {
            Map<String, String> codeToClassTransformer = new HashMap<>();
            for (Transformers op : Transformers.values()) {
                codeToClassTransformer.put(op.name(), PACKAGE + op.name());
            }
            CODE_TO_CLASS_TRANSFORMER = Collections.unmodifiableMap(codeToClassTransformer);
        }
    }

    /**
     * Codes of estimators and modelers. ASVC, ASVR and KMeans also appear in Transformers; the two
     * tables are separate, so the same code resolves to an estimators-package class here and a
     * transformers-package class there.
     */
    public enum Estimators implements Serializable {
        ASVC,
        ASVR,
        AutoTunedNGram,
        AVG2,
        AVGBL,
        CART,
        DUMMY,
        EqClassifier,
        GBM,
        GLM,
        GLM2,
        LGBM,
        Linear,
        MEDBL,
        MetaForest,
        RF,
        SKDUMMY,
        TWSL2,
        XGAM,
        XGAM2,
        XGB,
        LinearGAM,
        PLS,
        SGD,

        AutoTunedNGramModeler,
        BaseModeler,
        TransformedInputModeler,
        XLModeler,
        XLFModeler,
        TwoStagesEureqaModeler,
        TwoStagesModeler,
        TwoStagesRatingTableModeler,
        TwoStagesRatingTableModeler2,
        GLMG_with_inf_Code,
        GLMG_with_neg_inf_Code,
        GLMG_with_nan_inf_Code,
        RatingTableModel,
        ModelCollectionModeler,
        ForecastDistanceModeler,
        KMeans,
        KNN,
        VW,
        AUTOARIMA_CODE,
        VARMAX_CODE,
        SVR,
        XRULEFITC,
        Keras;


        /**
         * Same derivation as the transformer package, with "common" replaced by "estimators".
         */
        private static final String PACKAGE = Estimators.class.getPackage().getName().replace("common", "estimators") + ".";
        private static final Map<String, String> CODE_TO_CLASS_ESTIMATOR;
        static {
            Map<String, String> codeToClassEstimator = new HashMap<>();
            for (Estimators op : Estimators.values()) {
                codeToClassEstimator.put(op.name(), PACKAGE + op.name());
            }
            CODE_TO_CLASS_ESTIMATOR = Collections.unmodifiableMap(codeToClassEstimator);
        }

        /**
         * Codes accepted by isBlenderCandidate; matching is exact and case-sensitive on the
         * constant name.
         */
        private static final Set<String> BLENDER_ESTIMATORS;

        static {
            Set<String> blenderEstimators = new HashSet<>();
            blenderEstimators.add(AVGBL.name());
            blenderEstimators.add(MEDBL.name());
            blenderEstimators.add(Linear.name());
            blenderEstimators.add(GLM.name());
            blenderEstimators.add(LGBM.name());
            blenderEstimators.add(AVG2.name());
            BLENDER_ESTIMATORS = Collections.unmodifiableSet(blenderEstimators);
        }

        /**
         * True only for the six codes added above, e.g. "GLM" gives true while "glm" or "GBM" give
         * false; a null name gives false.
         */
        public static boolean isBlenderCandidate(String name) {
            return BLENDER_ESTIMATORS.contains(name);
        }
    }

    public enum Model implements Serializable {
        REGRESSION("regression"),
        CLASSIFICATION("classification"),
        BINARY_CLASSIFICATION("binaryClassification"),
        NON_IMPLEMENTED("non implemented");

        private final String type;
        private static final Map<String, Model> STRING_TO_ENUM;

        static {
            // Keys are the external strings, not the constant names, so "binaryClassification"
            // maps to BINARY_CLASSIFICATION but "BINARY_CLASSIFICATION" does not.
            Map<String, Model> stringToModel = new HashMap<>();
            for (Model op : Model.values()) {
                stringToModel.put(op.type, op);
            }
            STRING_TO_ENUM = Collections.unmodifiableMap(stringToModel);
        }

        Model(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Unknown strings and null fall back to NON_IMPLEMENTED instead of throwing; matching is
         * case-sensitive, so "Regression" also yields NON_IMPLEMENTED.
         */
        public static Model fromString(String type) {
            return STRING_TO_ENUM.getOrDefault(type, NON_IMPLEMENTED);
        }
    }

    public enum Action implements Serializable {
        TRANSFORM("transform"),
        PREDICT("predict"),
        PREDICT_MARGIN("predict_margin"),
        IDLE("idle"),
        NON_IMPLEMENTED("non implemented");

        private final String action;
        private static final Map<String, Action> STRING_ACTION_MAP;
        static {
            Map<String, Action> stringToEnum = new HashMap<>();
            for (Action op : Action.values()) {
                stringToEnum.put(op.action, op);
            }
            STRING_ACTION_MAP = Collections.unmodifiableMap(stringToEnum);
        }

        /**
         * Estimator codes whose "transform" request is answered with PREDICT by fromString(String,
         * String).
         */
        private static final Set<String> UNI_ESTIMATORS;

        static {
            final Set<String> uniEstimators = new HashSet<>();
            uniEstimators.add(Estimators.AutoTunedNGram.name());
            uniEstimators.add(Estimators.AutoTunedNGramModeler.name());
            uniEstimators.add(Estimators.ASVC.name());
            uniEstimators.add(Estimators.ASVR.name());
            uniEstimators.add(Estimators.BaseModeler.name());
            uniEstimators.add(Estimators.GLMG_with_inf_Code.name());
            uniEstimators.add(Estimators.GLMG_with_nan_inf_Code.name());
            uniEstimators.add(Estimators.GLMG_with_neg_inf_Code.name());
            uniEstimators.add(Estimators.BaseModeler.name());
            uniEstimators.add(Estimators.BaseModeler.name());
            uniEstimators.add(Estimators.ModelCollectionModeler.name());
            uniEstimators.add(Estimators.RatingTableModel.name());
            uniEstimators.add(Estimators.TransformedInputModeler.name());
            uniEstimators.add(Estimators.TwoStagesEureqaModeler.name());
            uniEstimators.add(Estimators.TwoStagesModeler.name());
            uniEstimators.add(Estimators.TwoStagesRatingTableModeler.name());
            uniEstimators.add(Estimators.TwoStagesRatingTableModeler2.name());
            uniEstimators.add(Estimators.XLModeler.name());

            UNI_ESTIMATORS = Collections.unmodifiableSet(uniEstimators);
        }

        Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        /**
         * Resolves the action string, then rewrites TRANSFORM to PREDICT when the code is in
         * UNI_ESTIMATORS. E.g. ("transform", "XLModeler") gives PREDICT, ("transform", "GBM")
         * stays TRANSFORM, and ("predict_margin", "XLModeler") stays PREDICT_MARGIN since only
         * TRANSFORM is rewritten. An unknown action gives NON_IMPLEMENTED whatever the code.
         */
        public static Action fromString(String action, String code) {
            Action a = STRING_ACTION_MAP.getOrDefault(action, NON_IMPLEMENTED);
            if (a == TRANSFORM && UNI_ESTIMATORS.contains(code)) {
                return PREDICT;
            }
            return a;
        }

        /**
         * Plain lookup without the code-based rewrite, so "transform" always yields TRANSFORM
         * here.
         */
        public static Action fromString(String action) {
            return STRING_ACTION_MAP.getOrDefault(action, NON_IMPLEMENTED);
        }
    }

    public enum ModelAggregationType implements Serializable {
        REGULAR("regular"),
        FD_SPLITS("fd_splits"),
        COMBINED("combined");

        private final String type;
        private static final Map<String, ModelAggregationType> STRING_TO_ENUM;

        static {
            Map<String, ModelAggregationType> stringToModel = new HashMap<>();
            for (ModelAggregationType op : ModelAggregationType.values()) {
                stringToModel.put(op.type, op);
            }
            STRING_TO_ENUM = Collections.unmodifiableMap(stringToModel);
        }

        ModelAggregationType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Unknown strings and null fall back to REGULAR rather than to a separate marker, so a
         * mistyped type is treated as regular.
         */
        public static ModelAggregationType fromString(String type) {
            return STRING_TO_ENUM.getOrDefault(type, REGULAR);
        }

    }

    /**
     * An unknown code returns the text "The class [code] is not found" in place of a class name,
     * so callers cannot tell a hit from a miss by null.
     */
    public static String getTransformerClass(String code) {
        return Transformers.CODE_TO_CLASS_TRANSFORMER.getOrDefault(code, String.format("The class [%s] is not found", code));
    }

    /**
     * Same contract as getTransformerClass against the estimator table; e.g. "XGB" gives the
     * estimators-package class name and "xgb" the not-found message.
     */
    public static String getEstimatorClass(String code) {
        return Estimators.CODE_TO_CLASS_ESTIMATOR.getOrDefault(code, String.format("The class [%s] is not found", code));
    }
}
