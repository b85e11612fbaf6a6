/*
 * Builds an arithmetic and logic expression tree from a stream and evaluates it against a
 * BaseDataStructure input. factory reads an operator name, any immediate value the operator needs,
 * then a child count and that many children, each read recursively by factory, so the stream is
 * consumed depth-first in prefix order. Each node keeps an ExpressionFunction lambda and its
 * children; evaluate hands the lambda a SubExpression that evaluates a child only when asked. That
 * lets IF and EQUATION_EQUAL skip children they do not use. The lambdas are typed by interfaces
 * extending Serializable, so a whole tree can be serialized.
 */
package com.dorralin.estimators.dr61b98f49888fc5af78e8597e;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Expression implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Names from the stream are upper-cased before lookup, so "add" and "ADD" both map to ADD.
     */
    private static enum Operator {
    ABS, ADD, AND, ACOS, ACOSH, ASIN, ASINH, ATAN, ATAN2, ATANH, CEIL, CONSTANT, COS, COSH, DIVIDE, EQUAL, EQUATION_EQUAL, ERF,
    ERFC, EXP, FACTORIAL, FLOOR, GAUSS, GREATER, GREATER_OR_EQUAL, IF, INTEGER, LESS, LESS_OR_EQUAL, LOG, LOGISTIC, MAX, MIN,
    MOD, MULTIPLY, NEGATE, NOT, OR, POW, ROUND, SGN, SIN, SINH, SQRT, STEP, SUBTRACT, TAN, TANH, VARIABLE, XOR; }

    /**
     * Both operands go through NaN checks; a NaN in either yields NaN, otherwise the predicate
     * gives 1 or 0, e.g. GREATER on 3 and 2 gives 1.
     */
    private static class LogicExpression extends Expression {
        private LogicExpression(DRDataInputStream dis, DoubleBiPredicate logic) throws IOException {
            super(dis, (in, sub) -> {
                double a, b;
                // The assignments sit inside the short-circuit test, so the second child is
                // evaluated only when the first is not NaN.
                if (!Double.isNaN(a = sub.eval(0)) && !Double.isNaN(b = sub.eval(1)))
                    return logic.test(a, b) ? 1 : 0;
                return Double.NaN;
            });
        }
    }

    public static Expression factory(DRDataInputStream dis) throws IOException {
        String operatorString = dis.readString().toUpperCase();
        // An unknown name makes valueOf throw IllegalArgumentException here, before the switch.
        Operator operator = Operator.valueOf(operatorString);

        switch (operator) {
            case ABS:
                return new Expression(dis, (in, sub) -> Math.abs(sub.eval(0)));
            case ADD:
                return new Expression(dis, (in, sub) -> sub.eval(0) + sub.eval(1));
            case AND:
                // Only values above zero count as true, so AND of -1 and 2 gives 0.
                return new LogicExpression(dis, (a, b) -> a > 0 && b > 0);
            case ACOS:
                return new Expression(dis, (in, sub) -> Math.acos(sub.eval(0)));
            case ACOSH:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    // Computed as log(a + sqrt(a*a - 1)); for a below 1 the square root is NaN,
                    // and so is the result.
                    return Math.log(a + Math.sqrt(a * a - 1));
                });
            case ASIN:
                return new Expression(dis, (in, sub) -> Math.asin(sub.eval(0)));
            case ASINH:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    return Math.log(a + Math.sqrt(a * a + 1));
                });
            case ATAN:
                return new Expression(dis, (in, sub) -> Math.atan(sub.eval(0)));
            case ATAN2:
                return new Expression(dis, (in, sub) -> Math.atan2(sub.eval(0), sub.eval(1)));
            case ATANH:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    // Example: a = 0.5 gives log(1.5 / 0.5) / 2 = log(3) / 2 ≈ 0.549; a = 1
                    // divides by zero and gives infinity.
                    return Math.log((1 + a) / (1 - a)) / 2;
                });
            case CEIL:
                return new Expression(dis, (in, sub) -> Math.ceil(sub.eval(0)));
            case CONSTANT:
                // The immediate double is read before the constructor reads the child count, and
                // the stream must hold them in that order; INTEGER and VARIABLE follow the same
                // rule with an int.
                double constant = dis.readDouble();
                return new Expression(dis, (in, sub) -> constant);
            case COS:
                return new Expression(dis, (in, sub) -> Math.cos(sub.eval(0)));
            case COSH:
                return new Expression(dis, (in, sub) -> Math.cosh(sub.eval(0)));
            case DIVIDE:
                return new Expression(dis, (in, sub) -> sub.eval(0) / sub.eval(1));
            case EQUAL:
                return new Expression(dis, (in, sub) -> {
                    double a, b;
                    return !Double.isNaN(a = sub.eval(0)) && !Double.isNaN(b = sub.eval(1)) ? (a == b ? 1 : 0) : Double.NaN;
                });
            case EQUATION_EQUAL:
                // Returns only the second child; because children are lazy, the first is never
                // evaluated.
                return new Expression(dis, (in, sub) -> sub.eval(1));
            case ERF:
                throw new RuntimeException("Erf not implemented");
            case ERFC:
                throw new RuntimeException("Erfc not implemented");
            case EXP:
                return new Expression(dis, (in, sub) -> Math.exp(sub.eval(0)));
            case FACTORIAL:
                throw new RuntimeException("Factorial not implemented");
            case FLOOR:
                return new Expression(dis, (in, sub) -> Math.floor(sub.eval(0)));
            case GAUSS:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    // No normalising factor is applied: a = 1 gives exp(-1) ≈ 0.368 and a = 0
                    // gives 1.
                    return StrictMath.exp(-a * a);
                });
            case GREATER:
                return new LogicExpression(dis, (a, b) -> a > b);
            case GREATER_OR_EQUAL:
                return new LogicExpression(dis, (a, b) -> a >= b);
            case IF:
                // Only the chosen branch is evaluated; a NaN condition fails "> 0" and selects the
                // third child.
                return new Expression(dis, (in, sub) -> sub.eval(0) > 0 ? sub.eval(1) : sub.eval(2));
            case INTEGER:
                int integer = dis.readInt();
                return new Expression(dis, (in, sub) -> integer);
            case LESS:
                return new LogicExpression(dis, (a, b) -> a < b);
            case LESS_OR_EQUAL:
                return new LogicExpression(dis, (a, b) -> a <= b);
            case LOG:
                return new Expression(dis, (in, sub) -> Math.log(sub.eval(0)));
            case LOGISTIC:
                return new Expression(dis, (in, sub) -> VertexHelper.logistic(sub.eval(0)));
            case MAX:
                return new Expression(dis, (in, sub) -> {
                    double a, b;
                    return !Double.isNaN(a = sub.eval(0)) && !Double.isNaN(b = sub.eval(1)) ? Math.max(a, b) : Double.NaN;
                });
            case MIN:
                return new Expression(dis, (in, sub) -> {
                    double a, b;
                    return !Double.isNaN(a = sub.eval(0)) && !Double.isNaN(b = sub.eval(1)) ? Math.min(a, b) : Double.NaN;
                });
            case MOD:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    double b = sub.eval(1);
                    // Floored modulo, whose result takes the sign of b: a = -7, b = 3 gives -7 - 3
                    // * floor(-2.33) = -7 + 9 = 2, where Java's % would give -1.
                    return a - b * Math.floor(a / b);
                });
            case MULTIPLY:
                return new Expression(dis, (in, sub) -> sub.eval(0) * sub.eval(1));
            case NEGATE:
                return new Expression(dis, (in, sub) -> -sub.eval(0));
            case NOT:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    // Zero and negatives count as false, so NOT of 0 is 1 and NOT of 0.5 is 0; NaN
                    // passes through.
                    return Double.isNaN(a) ? Double.NaN : a <= 0 ? 1 : 0;
                });
            case OR:
                return new LogicExpression(dis, (a, b) -> a > 0 || b > 0);
            case POW:
                return new Expression(dis, (in, sub) -> Math.pow(sub.eval(0), sub.eval(1)));
            case ROUND:
                // Math.round returns a long that is widened back to double; halves round up, so
                // -2.5 gives -2.
                return new Expression(dis, (in, sub) -> Math.round(sub.eval(0)));
            case SGN:
                return new Expression(dis, (in, sub) -> Math.signum(sub.eval(0)));
            case SIN:
                return new Expression(dis, (in, sub) -> Math.sin(sub.eval(0)));
            case SINH:
                return new Expression(dis, (in, sub) -> Math.sinh(sub.eval(0)));
            case SQRT:
                return new Expression(dis, (in, sub) -> Math.sqrt(sub.eval(0)));
            case STEP:
                return new Expression(dis, (in, sub) -> {
                    double a = sub.eval(0);
                    // The mirror of NOT: values at or below zero give 0, positives give 1, NaN
                    // stays NaN.
                    return Double.isNaN(a) ? Double.NaN : a <= 0 ? 0 : 1;
                });
            case SUBTRACT:
                return new Expression(dis, (in, sub) -> sub.eval(0) - sub.eval(1));
            case TAN:
                return new Expression(dis, (in, sub) -> Math.tan(sub.eval(0)));
            case TANH:
                return new Expression(dis, (in, sub) -> Math.tanh(sub.eval(0)));
            case VARIABLE:
                int variableIndex = dis.readInt();
                // Reads element variableIndex through in.d.get on each evaluation; the index is
                // fixed when the tree is built.
                return new Expression(dis, (in, sub) -> in.d.get(variableIndex));
            case XOR:
                // Each operand is reduced to 1 or 0 by "> 0" before the comparison, so 2 and 5
                // give 0 while 2 and -1 give 1.
                return new LogicExpression(dis, (a, b) -> (a > 0 ? 1 : 0) != (b > 0 ? 1 : 0));
            default:
                throw new IllegalArgumentException("Unexpected operator: " + operatorString);
        }
    }

    /**
     * Multiplies 2 through n; any n of 1 or less returns 1, and 5 gives 120.
     */
    private static long factorial(int n) {
        long multiplier = 1;
        for (int idx = 2; idx <= n; idx++){
            multiplier *= idx;
        }
        return multiplier;
    }

    @FunctionalInterface
    private interface SubExpression extends Serializable {
        /**
         * index selects a child by position; an index past the child list makes List.get throw
         * IndexOutOfBoundsException.
         */
        double eval(int index);
    }

    @FunctionalInterface
    private interface ExpressionFunction extends Serializable {
        double eval(BaseDataStructure in, SubExpression sub);
    }

    @FunctionalInterface
    private interface DoubleBiPredicate extends Serializable {
        boolean test(double left, double right);
    }

    /**
     * Set once by the constructor and shared by every evaluation of this node.
     */
    private ExpressionFunction expressionFunction;
    private List<Expression> subExpressions;

    /**
     * The child count is read after any immediate that factory read first; each child is built
     * fully, with its own children, before the next is read.
     */
    private Expression(DRDataInputStream dis, ExpressionFunction expressionFunction) throws IOException {
        this.expressionFunction = expressionFunction;

        subExpressions = new ArrayList<>();
        int nSubExpressions = dis.readInt();
        for (int i = 0; i < nSubExpressions; i++) {
            subExpressions.add(factory(dis));
        }
    }

    private double evaluateSubExpression(int index, BaseDataStructure in) {
        return subExpressions.get(index).evaluate(in);
    }

    /**
     * A fresh closure per evaluate call; nothing is cached, so calling sub.eval twice with the
     * same index evaluates that child twice.
     */
    private SubExpression evalSubLazy(BaseDataStructure in) {
        return (int index) -> evaluateSubExpression(index, in);
    }

    public double evaluate(BaseDataStructure in) {
        return expressionFunction.eval(in, evalSubLazy(in));
    }
}
