package coldfusion.vectorstore.common.filter;

import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.exception.VectorStoreInvalidFilterException;

import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;
import dev.langchain4j.store.embedding.filter.logical.And;
import dev.langchain4j.store.embedding.filter.logical.Not;
import dev.langchain4j.store.embedding.filter.logical.Or;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the FilterParser interface, which converts a predefined structured
 * filter map into a LangChain4j Filter object.
 * <p>
 * The specification is based on LangChain's {@link MetadataFilterBuilder} capabilities:
 * <pre>
 *     k: v       ->   MetadataFilterBuilder.metadataKey(k).isEqualTo(v)
 *     $eq        ->   .isEqualTo()
 *     $ne        ->   .isNotEqualTo()
 *     $gte       ->   .isGreaterThanOrEqualTo()
 *     $gt        ->   .isGreaterThan()
 *     $lte       ->   .isLessThanOrEqualTo()
 *     $lt        ->   .isLessThan()
 *     $in        ->   .isIn()
 *     $nin       ->   .isNotIn()
 *
 *     {
 *         key_1: value_1,
 *         key_2: {
 *              $operator: value_2
 *         }
 *     } --> basically implies AND ( if this has more than 1 key)
 *
 *     $and: [op_1, op_2, ...] --> op_1 AND op_2 ...
 *     $or: [op_1, op_2, ...]  --> op_1 OR op_2 ...
 *     $not: op                --> NOT op
 * </pre>
 */
public class VectorStoreFilterParser implements FilterParser {

    /**
     * One functional type per value kind, so a single operator can be bound to the int, long,
     * double and String overloads of MetadataFilterBuilder.
     */
    @FunctionalInterface
    private interface IntComparison {
        Filter apply(MetadataFilterBuilder key, int value);
    }

    @FunctionalInterface
    private interface LongComparison {
        Filter apply(MetadataFilterBuilder key, long value);
    }

    @FunctionalInterface
    private interface DoubleComparison {
        Filter apply(MetadataFilterBuilder key, double value);
    }

    @FunctionalInterface
    private interface StringComparison {
        Filter apply(MetadataFilterBuilder key, String value);
    }

    /**
     * Only these keys at any map level are treated as logical operators; every other key is taken
     * as a metadata field name.
     */
    private static final Set<String> LOGICAL_OPERATORS = Set.of(
            "$and",
            "$or",
            "$not"
    );

    protected final Logger logger;

    /**
     * Constructs a new filter parser with the provided logger.
     *
     * @param logger the logger provider for logging filter parsing details
     */
    public VectorStoreFilterParser(Logger logger) {
        this.logger = logger;
    }

    /**
     * Parses the given filter map and returns an equivalent filter representation.
     *
     * <p>
     * The filter map is a map representation of the query filter (requested by user)
     * if defined using the pre-defined supported structure.
     * For example:
     * <pre>
     * {
     *   $and: [
     *     { year: 2024 },
     *     { $or: [
     *           { rating: { $gte: 4.0 } },
     *           { status: { $eq: "featured" } }
     *         ]
     *     },
     *     { category: { $nin: ["discontinued", "recalled"] } }
     *   ]
     * }
     * </pre>
     * </p>
     *
     * @param filterMap the filter map to be parsed
     * @return the parsed Filter object, or {@code null} if {@code filterMap} is null or empty
     */
    @Override
    public Filter parseFilter(Map<String, Object> filterMap) {
        // implicit assumption -> if no filters exist, the map should be null or empty
        if (filterMap == null || filterMap.isEmpty()) {
            // An absent or empty top-level filter means "no filter", so null is returned instead
            // of throwing.
            logger.debug(RB.getString(VectorStoreFilterParser.class, "FILTER_MAP_NULL_OR_EMPTY"));
            return null;
        }

        logger.debug(RB.getString(VectorStoreFilterParser.class, "FILTER_PARSING_START", filterMap.size()));
        // Any structural error below this point is reported as VectorStoreInvalidFilterException.
        Filter result = convertToFilter(filterMap);
        logger.debug(RB.getString(VectorStoreFilterParser.class, "FILTER_PARSING_COMPLETED"));
        return result;
    }

    /**
     * Converts a filter map to a Filter object.
     *
     * <p>This method processes the filter map by:
     * <ol>
     * <li>Iterating through each key-value pair in the map</li>
     * <li>Delegating to appropriate handler methods based on the operator type</li>
     * <li>Creating filter conditions for each key-value pair</li>
     * <li>Combining multiple conditions with implicit $and when necessary</li>
     * </ol>
     * </p>
     *
     * <p><b>Combination Behavior:</b>
     * <ul>
     * <li>Single condition: Returns the filter directly</li>
     * <li>Multiple conditions: Combines them using {@link And}</li>
     * </ul>
     * </p>
     *
     * @param filterMap the map containing filter conditions
     * @return a Filter object representing the combined conditions
     * @throws VectorStoreInvalidFilterException if any operator is unsupported or if validation fails
     */
    protected Filter convertToFilter(Map<String, Object> filterMap) {
        // Called recursively for nested maps. An empty nested map yields zero conditions and is
        // rejected by resolveFilterList.
        logger.debug(RB.getString(VectorStoreFilterParser.class, "CONVERTING_FILTER_MAP", filterMap.size()));

        List<Filter> conditions = new ArrayList<>();

        // Conditions are built in the map's iteration order, which sets the nesting order of the
        // combined And.
        for (Map.Entry<String, Object> entry: filterMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (LOGICAL_OPERATORS.contains(key)) {
                logger.debug(RB.getString(VectorStoreFilterParser.class, "PROCESSING_LOGICAL_OPERATOR", key));
                conditions.add(handleLogicalOperator(key, value));
            } else {
                logger.debug(RB.getString(VectorStoreFilterParser.class, "PROCESSING_FIELD_CONDITION", key));
                conditions.add(handleFieldCondition(key, value));
            }
        }

        logger.debug(RB.getString(VectorStoreFilterParser.class, "FILTER_CONDITIONS_CREATED", conditions.size()));

        // A single condition is returned unwrapped because resolveFilterList only accepts two or
        // more filters.
        return conditions.size() == 1 ? conditions.get(0) :
                resolveFilterList(conditions, "$and");
    }

    /**
     * Handles logical operators ($and, $or, $not) in the filter map.
     *
     * <p>Processes the operator by:
     * <ul>
     * <li>For $and/$or: Expects a list of conditions, converts each to filters, then combines them</li>
     * <li>For $not: Expects a single map, negates the converted filter condition</li>
     * </ul>
     * </p>
     *
     * <p><b>$and/$or Processing:</b>
     * <ul>
     * <li>Converts list of maps into list of filters</li>
     * <li>Combines filters using {@link And} or {@link Or}</li>
     * </ul>
     * </p>
     *
     * <p><b>$not Processing:</b>
     * <ul>
     * <li>Expects a single condition map</li>
     * <li>Converts the condition and wraps it with {@link Not}</li>
     * </ul>
     * </p>
     *
     * @param operator the logical operator ($and, $or, $not)
     * @param value the parameter specific to the logical operator, exact value depends upon the operator type
     * @return Filter object representing the logical operation
     * @throws VectorStoreInvalidFilterException if the operator is unsupported or parameter type is invalid
     */
    @SuppressWarnings("unchecked")
    protected Filter handleLogicalOperator(String operator, Object value) {

        // Logical operators need operands of different shapes: a list for $and and $or, a map for
        // $not.
        return switch (operator) {
            case "$and", "$or" -> {

                // rejects the case where a single condition is given
                // ex ->    { $and: {timestamp: {"$gt": 10} }}
                if (!(value instanceof List)) {
                    throw new VectorStoreInvalidFilterException(RB.getString(VectorStoreFilterParser.class,
                            "LOGICAL_OPERATORS_ARRAY_VALIDATION", operator));
                }

                // Each list element is treated as a condition map and converted recursively.
                List<Map<String, Object>> conditions = (List<Map<String, Object>>) value;

                logger.debug(RB.getString(VectorStoreFilterParser.class, "LOGICAL_OPERATOR_WITH_CONDITIONS",
                        operator, conditions.size()));
                List<Filter> filters = new ArrayList<>();
                for (Map<String, Object> condition : conditions) {
                    filters.add(convertToFilter(condition));
                }

                // Example: [a, b, c] with "$or" gives Or(Or(a, b), c).
                Filter result = resolveFilterList(filters, operator);
                logger.debug(RB.getString(VectorStoreFilterParser.class, "LOGICAL_OPERATOR_CREATED", operator));
                yield result;
            }
            case "$not" -> {

                // $not takes exactly one condition map, not a list.
                if (!(value instanceof Map)) {
                    throw new VectorStoreInvalidFilterException(RB.getString(VectorStoreFilterParser.class,
                            "NOT_OPERATOR_FILTER_VALIDATION"));
                }

                logger.debug(RB.getString(VectorStoreFilterParser.class, "PROCESSING_NOT_OPERATOR"));
                Map<String, Object> notCondition = (Map<String, Object>) value;
                // A map with several keys is first combined with And and then negated as a whole.
                Filter notResult = new Not(convertToFilter(notCondition));
                logger.debug(RB.getString(VectorStoreFilterParser.class, "NOT_FILTER_CREATED"));
                yield notResult;
            }
            // Reached only if a key is in LOGICAL_OPERATORS but has no case here; both sets must
            // be kept in step.
            default -> throw new VectorStoreInvalidFilterException(RB.getString(VectorStoreFilterParser.class,
                    "UNSUPPORTED_OPERATOR", operator));
        };
    }

    /**
     * Handles field conditions in filter statements.
     *
     * <p>Processes field conditions by:
     * <ol>
     * <li>If value is a map: Iterates through all operators and combines multiple operators with AND</li>
     * <li>If value is not a map: Treats it as implicit $eq operator</li>
     * </ol>
     * </p>
     *
     * <p><b>Multiple Operators:</b>
     * When a field has multiple operators (e.g., {@code { $gte: 4.0, $lte: 5.0 }}),
     * all conditions are implicitly combined with $and.
     * </p>
     *
     * @param fieldName the name of the field being filtered
     * @param value either a map of operators or a direct value for implicit $eq
     * @return Filter object representing the field condition
     * @throws VectorStoreInvalidFilterException if any operator is unsupported
     */
    @SuppressWarnings("unchecked")
    protected Filter handleFieldCondition(String fieldName, Object value) {

        // A map value holds operators for this field; any other value is an implicit $eq.
        if (value instanceof Map) {
            Map<String, Object> operatorMap = (Map<String, Object>) value;

            // iterating as the field can have multiple operators
            // congestion : [ $gt: 4, $lt: 100 ]
            logger.debug(RB.getString(VectorStoreFilterParser.class, "HANDLING_FIELD_WITH_OPERATORS",
                    fieldName, operatorMap.size()));

            List<Filter> conditions = new ArrayList<>();
            // Every key here is treated as a comparison operator; a logical key such as $and is
            // rejected by createComparisonFilter.
            for (Map.Entry<String, Object> opEntry : operatorMap.entrySet()) {
                String operator = opEntry.getKey();
                Object opValue = opEntry.getValue();
                logger.debug(RB.getString(VectorStoreFilterParser.class, "CREATING_COMPARISON_FILTER", fieldName, operator));
                conditions.add(createComparisonFilter(fieldName, operator, opValue));
            }

            // implicit implies AND condition
            return conditions.size() == 1 ? conditions.get(0) :
                    resolveFilterList(conditions, "$and");
        } else {
            logger.debug(RB.getString(VectorStoreFilterParser.class, "HANDLING_FIELD_IMPLICIT_EQUALITY", fieldName));
            // The same isEqualTo method is passed four times so that the overload matching the
            // value's type is chosen.
            return createNumericComparisonFilter(fieldName, value,
                    MetadataFilterBuilder::isEqualTo,
                    MetadataFilterBuilder::isEqualTo,
                    MetadataFilterBuilder::isEqualTo,
                    MetadataFilterBuilder::isEqualTo
            );
        }
    }

    /**
     * Resolves a list of {@link Filter} objects by combining them using the specified logical operator.
     *
     * <p><b>Error Handling:</b></p>
     * <ul>
     * <li>Throws exception if filters list is null or contains at most one element</li>
     * <li>Throws exception for unsupported operators</li>
     * </ul>
     *
     * @param filters  the list of filters to combine
     * @param operator the logical operator to use for combination ($and, $or)
     * @return the combined filter after applying the logical operation
     * @throws VectorStoreInvalidFilterException if filters are null/have at most one element or if operator is unsupported
     */
    private Filter resolveFilterList(List<Filter> filters, String operator) {

        // At least two filters are required; callers with a single condition return it directly
        // instead of calling this.
        if (filters == null || filters.size() <= 1) {
            // since this method should be used to combine "more than 1" filters
            throw new VectorStoreInvalidFilterException(RB.getString(VectorStoreFilterParser.class,
                    "UNRESOLVABLE_NUMBER_OF_FILTERS_PROVIDED", operator)
            );
        }

        logger.debug(RB.getString(VectorStoreFilterParser.class, "RESOLVING_FILTERS", filters.size(), operator));
        // Folds from the left, so n filters give n-1 nested binary And or Or nodes.
        Filter res = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            Filter right = filters.get(i);
            switch (operator) {
                case "$and" -> res = new And(res, right);
                case "$or" -> res = new Or(res, right);
                // Only $and and $or can be combined here; $not never reaches this method.
                default -> {
                    logger.error(RB.getString(VectorStoreFilterParser.class,
                            "INVALID_OPERATOR_IN_RESOLVE", operator));
                    throw new VectorStoreInvalidFilterException();
                }
            }
        }
        logger.debug(RB.getString(VectorStoreFilterParser.class, "FILTERS_RESOLVED", filters.size(), operator));
        return res;
    }

    /**
     * Creates a comparison filter based on the specified field name, operator, and value.
     *
     * <p><b>Supported Operators:</b></p>
     * <ul>
     * <li>Comparison: $eq, $ne, $gt, $gte, $lt, $lte</li>
     * <li>Array: $in, $nin</li>
     * </ul>
     *
     * <p>Values are converted by type:</p>
     * <ul>
     * <li>{@code Integer}, {@code CFInteger} -> int</li>
     * <li>{@code Long}, {@code CFLong} -> long</li>
     * <li>{@code Float}, {@code Double}, {@code CFDouble} -> double</li>
     * <li>Everything else is treated as {@code strings}</li>
     * </ul>
     *
     * @param fieldName the name of the field to filter
     * @param operator  the comparison operator to apply
     * @param value     the value to compare against
     * @return a Filter representing the specified comparison condition
     * @throws VectorStoreInvalidFilterException if the operator is unsupported
     */
    protected Filter createComparisonFilter(String fieldName, String operator, Object value) {
        // The value's class is read for logging; a null value is logged as null.
        logger.debug(RB.getString(VectorStoreFilterParser.class, "COMPARISON_FILTER_DETAILS",
                fieldName, operator, value == null ? null : value.getClass().getSimpleName()));

        Filter filter =
                switch (operator) {
                    // Each comparison passes the same builder method for every value type, so the
                    // overload follows the value's runtime type.
                    case "$eq" -> createNumericComparisonFilter(fieldName, value,
                            MetadataFilterBuilder::isEqualTo,
                            MetadataFilterBuilder::isEqualTo,
                            MetadataFilterBuilder::isEqualTo,
                            MetadataFilterBuilder::isEqualTo
                    );
                    case "$ne" -> createNumericComparisonFilter(fieldName, value,
                            MetadataFilterBuilder::isNotEqualTo,
                            MetadataFilterBuilder::isNotEqualTo,
                            MetadataFilterBuilder::isNotEqualTo,
                            MetadataFilterBuilder::isNotEqualTo
                    );
                    case "$gt" -> createNumericComparisonFilter(fieldName, value,
                            MetadataFilterBuilder::isGreaterThan,
                            MetadataFilterBuilder::isGreaterThan,
                            MetadataFilterBuilder::isGreaterThan,
                            MetadataFilterBuilder::isGreaterThan
                    );
                    case "$gte" -> createNumericComparisonFilter(fieldName, value,
                            MetadataFilterBuilder::isGreaterThanOrEqualTo,
                            MetadataFilterBuilder::isGreaterThanOrEqualTo,
                            MetadataFilterBuilder::isGreaterThanOrEqualTo,
                            MetadataFilterBuilder::isGreaterThanOrEqualTo
                    );
                    case "$lt" -> createNumericComparisonFilter(fieldName, value,
                            MetadataFilterBuilder::isLessThan,
                            MetadataFilterBuilder::isLessThan,
                            MetadataFilterBuilder::isLessThan,
                            MetadataFilterBuilder::isLessThan
                    );
                    case "$lte" -> createNumericComparisonFilter(fieldName, value,
                            MetadataFilterBuilder::isLessThanOrEqualTo,
                            MetadataFilterBuilder::isLessThanOrEqualTo,
                            MetadataFilterBuilder::isLessThanOrEqualTo,
                            MetadataFilterBuilder::isLessThanOrEqualTo
                    );
                    // $in and $nin share one method; the flag selects negation and the operator
                    // name used in the error message.
                    case "$in" -> createInFilter(fieldName, value, false);
                    case "$nin" -> createInFilter(fieldName, value, true);
                    // The failure is logged and thrown with the same message, so the operator
                    // appears in both the log and the exception.
                    default -> {
                        logger.error(RB.getString(VectorStoreFilterParser.class,
                                "UNSUPPORTED_COMPARISON_OPERATOR", operator));
                        throw new VectorStoreInvalidFilterException(RB.getString(VectorStoreFilterParser.class,
                                "UNSUPPORTED_COMPARISON_OPERATOR", operator)
                        );
                    }
                };

        logger.debug(RB.getString(VectorStoreFilterParser.class, "COMPARISON_FILTER_CREATED", fieldName, operator));
        return filter;
    }

    /**
     * Creates an IN or NOT IN (IS_IN/IS_NOT_IN) filter for the specified field and value.
     *
     * @param fieldName the name of the field to filter
     * @param value     the value to compare against, can be a List or Array
     * @param negate    if true, creates a NOT IN; if false, creates an IN condition
     * @return a Filter representing the specified IN or NOT IN condition
     * @throws VectorStoreInvalidFilterException if the value is not a List or Array
     */
    private Filter createInFilter(String fieldName, Object value, boolean negate) {
        // Only a List or an Array is accepted. The value is then used as a Collection.
        if (!(value instanceof List) && !(value instanceof Array)) {
            throw new VectorStoreInvalidFilterException(RB.getString(VectorStoreFilterParser.class,
                    "IN_OPERATOR_REQUIRES_ARRAY", negate ? "$nin" : "$in")
            );
        }

        Collection<?> collection = (Collection<?>) value;
        String debugKey = negate ? "APPLYING_NOT_IN_FILTER" : "APPLYING_IN_FILTER";
        logger.debug(RB.getString(VectorStoreFilterParser.class, debugKey, fieldName, collection.size()));

        MetadataFilterBuilder key = MetadataFilterBuilder.metadataKey(fieldName);
        // The collection is handed to the builder as given; its elements are not converted the way
        // scalar values are.
        return negate ? key.isNotIn(collection): key.isIn(collection);
    }

    /**
     * Creates a numeric comparison filter based on the type of the input value (int, long, double, or string).
     *
     * @param fieldName the metadata key to filter on
     * @param value     the value to compare against, which can be Int, Long, Double, or CF* type
     * @param intOp     function to apply for integer comparisons
     * @param longOp    function to apply for long comparisons
     * @param doubleOp  function to apply for double comparisons
     * @param stringOp  function to apply for string comparisons
     * @return a {@link Filter} representing the comparison based on the value's type
     */
    private Filter createNumericComparisonFilter(String fieldName, Object value,
                                                 IntComparison intOp,
                                                 LongComparison longOp,
                                                 DoubleComparison doubleOp,
                                                 StringComparison stringOp) {
        // The key builder is created up front because every type branch compares on the same
        // field.
        MetadataFilterBuilder key = MetadataFilterBuilder.metadataKey(fieldName);

        // Integers are checked before longs and doubles so that small whole numbers use the int
        // overload.
        if (value instanceof Integer || value instanceof CFInteger) {
            logger.debug(RB.getString(VectorStoreFilterParser.class, "APPLYING_INTEGER_COMPARISON", fieldName));
            return intOp.apply(key, Cast._int(value));
        }

        if (value instanceof Long || value instanceof CFLong) {
            logger.debug(RB.getString(VectorStoreFilterParser.class, "APPLYING_LONG_COMPARISON", fieldName));
            return longOp.apply(key, Cast._long(value));
        }

        // Float is widened to double; no float overload is used.
        if (value instanceof Float || value instanceof Double || value instanceof CFDouble ) {
            logger.debug(RB.getString(VectorStoreFilterParser.class, "APPLYING_DOUBLE_COMPARISON", fieldName));
            return doubleOp.apply(key, Cast._double(value));
        }

        // Anything that is not numeric, including booleans and dates, is compared as its string
        // form from Cast._String.
        logger.debug(RB.getString(VectorStoreFilterParser.class, "APPLYING_STRING_COMPARISON", fieldName));
        return stringOp.apply(key, Cast._String(value));
    }
}
