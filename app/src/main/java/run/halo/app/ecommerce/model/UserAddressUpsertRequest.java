/*
 * Carries a customer's address form, checked by Bean Validation annotations, and copies it onto a
 * UserAddress in one of two ways: apply overwrites an existing entity, and toEntity builds a new
 * one for a given customer. Both paths normalize the same way: the optional first name and postal
 * code are trimmed, blank values become empty strings, and a null default flag becomes false.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.UserAddress;

public record UserAddressUpsertRequest(
    @Size(max = 50) @Nullable String firstName,
    @NotBlank @Size(max = 50) String lastName,
    @NotBlank String contactPhone,
    @NotBlank @Size(max = 12) String provinceCode,
    @NotBlank @Size(max = 12) String cityCode,
    @NotBlank @Size(max = 12) String districtCode,
    @NotBlank @Size(max = 255) String streetAddress,
    @Size(max = 20) @Nullable String postalCode,
    Boolean isDefault
) {

    /**
     * Trims the value and turns null or whitespace-only input into "", so " Ann " gives "Ann" and
     * "   " gives ""; the required fields are passed on untrimmed.
     */
    private String optionalFirstName() {
        return Optional.ofNullable(firstName())
            .map(String::trim)
            .filter(Predicate.not(String::isEmpty))
            .orElse("");
    }

    private String optionalPostalCode() {
        return Optional.ofNullable(postalCode())
            .map(String::trim)
            .filter(Predicate.not(String::isEmpty))
            .orElse("");
    }


    /**
     * Apply request data to existing address entity.
     */
    public void apply(UserAddress existingAddress) {
        existingAddress.setFirstName(optionalFirstName());
        existingAddress.setLastName(lastName());
        existingAddress.setContactPhone(contactPhone());
        existingAddress.setProvinceCode(provinceCode());
        existingAddress.setCityCode(cityCode());
        existingAddress.setDistrictCode(districtCode());
        existingAddress.setStreetAddress(streetAddress());
        existingAddress.setPostalCode(optionalPostalCode());
        // Boolean.TRUE.equals avoids unboxing a null isDefault, so null and false both store
        // false.
        existingAddress.setIsDefault(Boolean.TRUE.equals(isDefault()));
    }

    /**
     * Convert request to a UserAddress entity.
     */
    public static UserAddress toEntity(Long customerId, UserAddressUpsertRequest request) {
        // Uses the same mapping as apply, with customerId supplied by the caller because the
        // request itself carries none.
        return UserAddress.builder()
            .customerId(customerId)
            .firstName(request.optionalFirstName())
            .lastName(request.lastName())
            .contactPhone(request.contactPhone())
            .provinceCode(request.provinceCode())
            .cityCode(request.cityCode())
            .districtCode(request.districtCode())
            .streetAddress(request.streetAddress())
            .postalCode(request.optionalPostalCode())
            .isDefault(Boolean.TRUE.equals(request.isDefault()))
            .build();
    }
}
