/*
 * Holds the settings used to build an embedding client: provider, model name, retry count, timeout
 * and request and response logging flags, with Lombok making the fields private and generating
 * getters, setters, equals and hashCode. getConsumerMap returns one shared ConsumerMap that pairs
 * each setting key with a setter and its validators, so a configuration can be filled from loosely
 * typed input. The map and the case-insensitive set of allowed provider names are built once, when
 * the enum holder is first used.
 */
package coldfusion.embedding.common;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFPositiveLongValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = lombok.AccessLevel.PRIVATE)
@Getter
@Setter
@EqualsAndHashCode
public class EmbeddingConfiguration {
    String provider;
    String modelName;
    /**
     * These initial values apply when a key is never set; the consumer map also falls back to the
     * same defaults when a supplied value is null.
     */
    int maxRetries = EmbeddingConstants.DEFAULT_MAX_RETRIES;
    long timeout = EmbeddingConstants.DEFAULT_TIMEOUT;
    /**
     * Logging flags start false and stay false for a null value.
     */
    boolean logRequests = false;
    boolean logResponses = false;

    public static ConsumerMap<? extends EmbeddingConfiguration> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }

    /**
     * Single-element enum used as a lazy holder: class initialization runs its constructor once,
     * on first access to INSTANCE.
     */
    private enum ConsumerMapHolder {
        INSTANCE;
        private final ConsumerMap<? extends EmbeddingConfiguration> consumerMap;
        private final FieldTypecastUtil typeCaster;
        private final Set<String> validProviders;

        ConsumerMapHolder() {
            this.typeCaster = FieldTypecastUtil.INSTANCE;
            // Provider names are stored lower-cased in a TreeSet ordered case-insensitively, so
            // lookups in this set ignore letter case.
            this.validProviders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (EmbeddingModelProvider provider : EmbeddingModelProvider.values()) {
                this.validProviders.add(provider.name().toLowerCase(Locale.ROOT));
            }
            // Built after validProviders because the provider validator takes that set.
            this.consumerMap = this.createConsumerMap();
        }

        private ConsumerMap<? extends EmbeddingConfiguration> createConsumerMap() {
            final ConsumerMap<EmbeddingConfiguration> map = new ConsumerMap<>();
            // A provider must be non-null, non-empty and one of the EmbeddingModelProvider names.
            map.put("provider", new ConsumerValidator<>(
                    (configuration, value) -> configuration.setProvider(this.typeCaster.getStringProperty(value)),
                    Arrays.<Validator>asList(
                            NotNullValidator.INSTANCE,
                            NonEmptyStringValidator.INSTANCE,
                            new EnumValidator(this.validProviders, "provider"))));
            // A model name is only checked for being non-null and non-empty, not against any list.
            map.put("modelName", new ConsumerValidator<>(
                    (configuration, value) -> configuration.setModelName(this.typeCaster.getStringProperty(value)),
                    Arrays.<Validator>asList(
                            NotNullValidator.INSTANCE,
                            NonEmptyStringValidator.INSTANCE
            )));
            // A null value falls back to the default; a non-null value is cast to the field's type
            // and checked by a positive-number validator.
            map.put("maxRetries", new ConsumerValidator<>(
                    (configuration, value) -> configuration.setMaxRetries(value == null
                            ? EmbeddingConstants.DEFAULT_MAX_RETRIES
                            : this.typeCaster.getIntegerProperty(value)),
                    Collections.singletonList(new CFPositiveIntegerValidator("maxRetries"))));
            map.put("timeout", new ConsumerValidator<>(
                    (configuration, value) -> configuration.setTimeout(value == null
                            ? EmbeddingConstants.DEFAULT_TIMEOUT
                            : this.typeCaster.getLongProperty(value)),
                    Collections.singletonList(new CFPositiveLongValidator("timeout"))));
            // Null is read as false; any other value is cast with getBooleanProperty.
            map.put("logRequests", new ConsumerValidator<>(
                    (configuration, value) -> configuration.setLogRequests(
                            value != null && this.typeCaster.getBooleanProperty(value)),
                    Collections.singletonList(CFBooleanValidator.INSTANCE)));
            map.put("logResponses", new ConsumerValidator<>(
                    (configuration, value) -> configuration.setLogResponses(
                            value != null && this.typeCaster.getBooleanProperty(value)),
                    Collections.singletonList(CFBooleanValidator.INSTANCE)));
            return map;
        }
    }
}
