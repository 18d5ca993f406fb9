/*
 * Serves REST endpoints over user profiles: a photo update, two scope-based sync listings (a plain
 * list and a paged one), status and profile lookup by email, a language change, an admin delete
 * and a self-only edit. Each handler fetches its collaborators through getBean and hands the
 * storage work to ProfilePageService, UserInScopeService, LoginPasswordService or
 * UserDataRepository. Both scope listings build the same MagicRequest: the scope must be equal,
 * and an optional lower bound applies to the joined user's lastUpdate. They then turn each
 * UserInScopeModel's user into a UserDataForm flagged with whether the profile is marked deleted.
 * Access is declared per method with WithRole and SelfOnlyRole, on top of the class-level Secured.
 */
package net.zalvirix.auth.controller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.client.entity.UserDataForm;
import net.zalvirix.auth.entity.UserInScopeModel;
import net.zalvirix.auth.provider.UserStatusProvider;
import net.zalvirix.auth.repository.UserDataRepository;
import net.zalvirix.auth.service.AuthScopeService;
import net.zalvirix.auth.service.LoginPasswordService;
import net.zalvirix.auth.service.ProfilePageService;
import net.zalvirix.auth.service.UserInScopeService;
import net.zalvirix.auth.validators.UserDataChecker;
import net.zalvirix.shared.annotations.WebFormsSupport;
import net.zalvirix.shared.annotations.security.Id;
import net.zalvirix.shared.annotations.security.Secured;
import net.zalvirix.shared.annotations.security.SelfOnlyRole;
import net.zalvirix.shared.annotations.security.WithRole;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.items.magic.MagicRequest;
import net.zalvirix.shared.exceptions.DeleteNotPossibleException;
import net.zalvirix.shared.exceptions.ItemDoesNotContainsIdValueException;
import net.zalvirix.shared.exceptions.ItemForAddContainsIdException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.exceptions.TransformException;
import net.zalvirix.shared.exceptions.UnmodifiedItemSaveAttemptException;
import net.zalvirix.shared.pages.CustomPage;
import net.zalvirix.shared.postgres.controller.EditItemController;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.scopes.model.ScopeRuleModel;
import net.zalvirix.shared.scopes.service.ScopeService;
import net.zalvirix.shared.utils.ApplicationContext;
import net.zalvirix.shared.utils.bean_copier.BeanCopier;

import org.springframework.data.domain.Page;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Account profile controller
 */
@RestController
@CrossOrigin("*")
@Secured
@RequestMapping("/api/v2/auth/profile")
@WebFormsSupport(ProfilePageService.class)
public class UserDataProfileController extends ApplicationContext implements EditItemController<UserData, UserDataForm> {

    /**
     * Passes the WebContext to the ApplicationContext superclass, which the handlers rely on for
     * their bean lookups.
     */
    public UserDataProfileController(WebContext context) {
        super(context);
    }

    /**
     * Method for upload image
     * @param url photo url
     * @param profileId profile id
     * @return updated profile
     */
    @PostMapping("/update/photo/{id}")
    @WithRole
    public UserData create(@RequestParam("url") String url, @PathVariable("id") Long profileId){
        // The profile id comes from the path and the photo url from a request parameter; whatever
        // savePhoto returns is sent back as the body.
        return getBean(ProfilePageService.class).savePhoto(profileId, url);
    }

    /**
     * Find users by requested scope
     *
     * @param scopeName scope name. All users in this scope will be found
     * @param time      if this param is not null only user after this time will be returned
     * @return list of users
     */
    @WithRole("ROLE_SYNC")
    @GetMapping("/all/scope/{name}")
    public List<UserDataForm> findByScope(@PathVariable("name") String scopeName, @RequestParam(value = "time", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS") String time) {
        // Find all user models in scope
        BeanCopier copier = getContext().getBean(BeanCopier.class);
        // The resolved scope model is the value of the equality filter below, so every returned
        // link belongs to this one scope.
        ScopeModel scope = getBean(ScopeService.class).findByName(scopeName, getCurrentUser(), true);
        MagicRequest request = new MagicRequest();
        // The filter builder comes from this controller's own service, but the request runs
        // against UserInScopeService, so "scope" and the "user" join name fields of
        // UserInScopeModel.
        request.getCases().add(getService().getFilterImpl().eq("scope", scope));
        // Without a time, every user in the scope is returned, whatever their last update.
        if (Objects.nonNull(time)) {
            try {
                // Same pattern as the DateTimeFormat on the parameter; a new SimpleDateFormat is
                // built per call because instances are not thread-safe.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                Date parseTime = dateFormat.parse(time);
                // Inclusive lower bound: a user whose lastUpdate equals the given instant is still
                // returned; the join makes it test the user's timestamp, not the link's.
                request.getCases().add(getService().getFilterImpl().greatEQ("lastUpdate", parseTime).setJoinOn("user").setComplex(true));
            }catch (Exception e){
                // Any parse failure becomes a TransformException carrying only the message key;
                // the original cause is not kept.
                throw new TransformException("global.exception.parsing_date");
            }
        }
        // Unlike the paged variant, page and limit are left unset here; only the content of the
        // returned Page is kept, and each link is reduced to its user.
        List<UserData> res = getBean(UserInScopeService.class).search(request).getContent().stream().map(UserInScopeModel::getUser).collect(Collectors.toList());
        List<UserDataForm> result = new ArrayList<>();
        for (UserData data : res) {
            UserDataForm element = copier.copy(data, UserDataForm.class);
            // The deleted check runs once per user, so deleted profiles are still listed but
            // flagged as hidden.
            element.setHiddenBySystem(getBean(ProfilePageService.class).isObjectDeleted(data));
            result.add(element);
        }
        return result;
    }

    /**
     * Applies the same scope and time filters as the list variant, but forwards page and limit and
     * wraps the result in a CustomPage with its paging counters.
     */
    @WithRole("ROLE_SYNC")
    @GetMapping("/scope/{name}")
    public ResponseEntity<CustomPage<UserDataForm>> findByScope(@PathVariable("name") String scopeName, @RequestParam Integer page
    , @RequestParam Integer limit, @RequestParam(value = "time", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS") String time) {
        BeanCopier copier = getContext().getBean(BeanCopier.class);
        // Находим модель сцоупа
        ScopeModel scope = getBean(ScopeService.class).findByName(scopeName, getCurrentUser(), true);
        // Формируем реквест
        MagicRequest request = new MagicRequest();
        request.getCases().add(getService().getFilterImpl().eq("scope", scope));
        // Page and limit are required request parameters here and pass unchanged to the search.
        request.setPage(page);
        request.setLimit(limit);
        if (Objects.nonNull(time)) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                // Обрабатываем кейс если время не пустое
                Date parseTime = dateFormat.parse(time);
                // Same inclusive lastUpdate bound on the joined user as in the list variant.
                request.getCases().add(getService().getFilterImpl().greatEQ("lastUpdate", parseTime).setJoinOn("user").setComplex(true));
            }catch (Exception e){
                throw new TransformException("global.exception.parsing_date");
            }
        }
        // Делаем поиск с пагинацией и меняем форму с UserInScopeForm на UserDataForm
        Page<UserInScopeModel> search = getBean(UserInScopeService.class).search(request);
        // Page.map swaps each element while keeping the totals and position of the original page,
        // so the counters copied below still describe the search.
        Page<UserDataForm> resultPage = search.map(userInScopeModel -> {
            // Обрабатываем объект в паэжинации заменяя его
            UserDataForm userDataForm = copier.copy(userInScopeModel.getUser(), UserDataForm.class);
            userDataForm.setHiddenBySystem(getBean(ProfilePageService.class).isObjectDeleted(userInScopeModel.getUser()));
            return userDataForm;
        });
        // Заполняем кастомную пагинацию из нативной
        CustomPage<UserDataForm> customPage = new CustomPage<>();
        customPage.setTotalPages(resultPage.getTotalPages());
        // getTotalElements returns a long and is narrowed to the int field of CustomPage.
        customPage.setTotalElements((int) resultPage.getTotalElements());
        customPage.setNumber(resultPage.getNumber());
        customPage.setSize(resultPage.getSize());
        customPage.setNumberOfElements(resultPage.getNumberOfElements());
        customPage.setHasPreviousPage(resultPage.hasPrevious());
        customPage.setHasNextPage(resultPage.hasNext());
        customPage.setContent(resultPage.getContent());
        // hasContent mirrors the emptiness of this page only; a page past the end gives false
        // while the totals still report all matches.
        customPage.setHasContent(!resultPage.isEmpty());
        return ResponseEntity.ok(customPage);
    }

    /**
     * Get user status via email
     *
     * @param mail user email
     * @return user status
     * @see UserStatusProvider
     */
    @GetMapping("/status/{mail}")
    public Long getUserStatus(@PathVariable("mail") String mail) {
        // The scope comes from the incoming request, not from a parameter, and only its rule is
        // used, for unverified accounts.
        ScopeModel scope = getBean(AuthScopeService.class).getScopeFromRequest(getContext().getRequest(), null, true);
        ScopeRuleModel scopeRule = scope.getScopeRule();
        // Ищем аккаунт по email
        Optional<UserData> userData = getBean(ProfilePageService.class).findByEmail(mail);
        // An unknown email answers NOT_REGISTERED before any verification or scope rule is looked
        // at.
        if (userData.isEmpty()) {
            return UserStatusProvider.NOT_REGISTERED;
        }
        // A null verified flag counts as unverified. For an unverified account, only a rule whose
        // verificationRequired is explicitly false gives REGISTERED_NO_VERIFICATION_REQUIRED; a
        // missing rule or a null flag falls to REGISTERED_NOT_VERIFIED.
        if (Objects.nonNull(userData.get().getVerified()) && userData.get().getVerified()) {
            return UserStatusProvider.REGISTERED_AND_VERIFIED; // Когда аккаунт зарегистррирован, верифицирован
        }
        // Обрабатываем аккаунты которые не верифицированы
        if (Objects.nonNull(scopeRule) && Objects.nonNull(scopeRule.getVerificationRequired()) && !scopeRule.getVerificationRequired()) {
            // Действующие правила скоупа не требуют верифкации
            return UserStatusProvider.REGISTERED_NO_VERIFICATION_REQUIRED;
        } else {
            // Работает по умолчанию
            return UserStatusProvider.REGISTERED_NOT_VERIFIED;

        }
    }


    /**
     * Get user by email
     *
     * @param mail user email
     * @return UserDataForm
     * @see UserDataForm
     */
    @GetMapping("/email/{mail}")
    public UserDataForm getUserByEmail(@PathVariable("mail") String mail) {
        // An unknown email raises ItemNotFoundException with the email as its id; a found profile
        // goes through toForm.
        UserData user = getBean(ProfilePageService.class).findByEmail(mail).orElseThrow(() -> ItemNotFoundException.fromId(mail));
        return toForm(user);
    }


    /**
     * Change default language for user by request
     * @param lang language code
     * @return 200
     */
    @WithRole
    @PostMapping("/update_lang/{lang}")
    public ResponseEntity changeLang(@PathVariable("lang") String lang){
        // The profile is keyed by the current user's id, so a caller can change only their own
        // language.
        UserData user = getBean(UserDataRepository.class).findById(getCurrentUser()).orElseThrow(() -> ItemNotFoundException.fromId("Current user is not found on db"));
        // The code is stored as given; this method does not check it against any list.
        user.setPreferredLanguage(lang);
        // Bumping lastUpdate makes the time-filtered scope listings return this user again on
        // their next poll.
        user.setLastUpdate(new Date());
        getBean(UserDataRepository.class).save(user);
        return ResponseEntity.ok().build();
    }

    /**
     * Delete login password and the profile bound to its login
     * @param profileId login password id
     */
    @DeleteMapping("/delete/{id}")
    @WithRole("ROLE_ADMIN")
    @ResponseBody
    public void delete(@PathVariable("id") Long profileId){
        // The path id names a LoginPassword, not a profile; the record is read before its delete
        // so its login can still find the profile afterwards.
        try {
            LoginPasswordService passwordBean = getBean(LoginPasswordService.class);
            LoginPassword obj = passwordBean.findByIdOrThrow(profileId);
            // The credential delete runs before the profile lookup, so if the profile is missing
            // the exception comes after that delete has already been called.
            passwordBean.delete(profileId);
            ProfilePageService profileBean = getBean(ProfilePageService.class);
            UserData profile = profileBean.findByLogin(obj.getLogin()).orElseThrow(() -> ItemNotFoundException.fromId(obj.getLogin()));
            getBean(ProfilePageService.class).delete(profile.getId());
        }catch (Exception e) {
            // Every failure, whether a missing credential, a missing profile or a failed delete,
            // surfaces as the same DeleteNotPossibleException with no cause attached.
            throw new DeleteNotPossibleException();
        }
    }

    /**
     * Only the annotations differ from the inherited edit: SelfOnlyRole ties the form's id field
     * to the caller, and the Id parameter annotation names UserDataChecker.
     */
    @WithRole
    @SelfOnlyRole(userIdField = "id")
    @Override
    public ResponseEntity<UserDataForm> edit(@Id(checker = UserDataChecker.class) UserDataForm form) throws ItemForAddContainsIdException, ItemDoesNotContainsIdValueException, UnmodifiedItemSaveAttemptException, ItemNotFoundException {
        // Calls the interface's default edit, so the checked exceptions declared above come from
        // that implementation.
        return EditItemController.super.edit(form);
    }
}
