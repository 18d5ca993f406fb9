// Stand-in for the shared library net.zalvirix.shared (not the real one): advice guarding @WithRole / @Secured handlers (roles, conditions) and @SelfOnlyRole records; a subclass annotated @Aspect @Component activates it.
package net.zalvirix.shared.auth_client.beans;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.function.BiPredicate;

import net.zalvirix.shared.annotations.security.Id;
import net.zalvirix.shared.annotations.security.PermissionCheckParameter;
import net.zalvirix.shared.annotations.security.Secured;
import net.zalvirix.shared.annotations.security.SelfOnlyRole;
import net.zalvirix.shared.annotations.security.WithRole;
import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.auth_client.form.UserTokenDTO;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.annotation.AnnotatedElementUtils;

public class BasicAuthAoe {
    private final WebContext context;

    public BasicAuthAoe(WebContext context) {
        this.context = context;
    }

    // @target, not @within: a @Secured controller's handlers inherited from interface default methods are guarded too;
    // within(..controller..) keeps Spring from proxying every other bean for that runtime check.
    @Around("@annotation(net.zalvirix.shared.annotations.security.WithRole)"
            + " || (@target(net.zalvirix.shared.annotations.security.Secured) && within(net.zalvirix..controller..*))")
    public Object guard(ProceedingJoinPoint joinPoint) throws Throwable {
        Class<?> targetClass = AopProxyUtils.ultimateTargetClass(joinPoint.getTarget());
        Method method = BridgeMethodResolver.findBridgedMethod(
                AopUtils.getMostSpecificMethod(((MethodSignature) joinPoint.getSignature()).getMethod(), targetClass));
        WithRole withRole = AnnotatedElementUtils.findMergedAnnotation(method, WithRole.class);
        String[] roles;
        if (withRole != null) {
            for (PermissionCheckParameter condition : withRole.ignoreOnCondition()) {
                Object instance = condition.value().getDeclaredConstructor().newInstance();
                if (Boolean.TRUE.equals(condition.value().getMethod("allow").invoke(instance)))
                    return joinPoint.proceed();
            }
            roles = withRole.value();
        } else {
            Secured secured = AnnotatedElementUtils.findMergedAnnotation(targetClass, Secured.class);
            roles = secured == null ? new String[0] : secured.roles();
        }
        SecurityUtils utils = context.getBean(SecurityUtils.class);
        UserTokenDTO token = utils.getValidated();
        for (String role : roles) {
            if (token.getRoleList().stream().noneMatch(role::equalsIgnoreCase))
                throw new AccessDeniedException("global.exceptions.access_denied");
        }
        if (method.isAnnotationPresent(SelfOnlyRole.class) && !utils.isAdmin())
            checkSelf(method, joinPoint.getArgs(), token.getUserId());
        return joinPoint.proceed();
    }

    @SuppressWarnings("unchecked")
    private void checkSelf(Method method, Object[] args, Long userId) throws ReflectiveOperationException {
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Id id = parameters[i].getAnnotation(Id.class);
            if (id == null)
                continue;
            var checker = (BiPredicate<Object, Long>) id.checker().getDeclaredConstructor().newInstance();
            if (!checker.test(args[i], userId))
                throw new AccessDeniedException("global.exceptions.access_denied");
        }
    }
}
