// Plain stand-in for Not Enough Glyphs's MethodRay, written from this mod's calls.
package alexthw.not_enough_glyphs.common.glyphs.forms;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.CastResolveType;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

public class MethodRay extends AbstractCastMethod {
    public ModConfigSpec.DoubleValue BASE_RANGE;
    public ModConfigSpec.DoubleValue BONUS_RANGE_PER_AUGMENT;
    public final List<Segment> segments = new ArrayList<>();

    public record Segment(Level level, Vec3 start, Vec3 end) {}

    public MethodRay(ModConfigSpec.DoubleValue baseRange, ModConfigSpec.DoubleValue bonusRangePerAugment) {
        BASE_RANGE = baseRange;
        BONUS_RANGE_PER_AUGMENT = bonusRangePerAugment;
    }

    public CastResolveType fireRay(Level world, LivingEntity caster, SpellStats stats, SpellContext context,
            SpellResolver resolver) {
        double range = BASE_RANGE.get() + BONUS_RANGE_PER_AUGMENT.get() * stats.getAoeMultiplier();
        int sensitive = stats.getBuffCount(AugmentSensitive.INSTANCE);
        Vec3 start = caster.getEyePosition();
        Vec3 end = start.add(caster.getViewVector(1.0F).scale(range));
        HitResult hit = world.clip(new ClipContext(start, end,
                sensitive >= 1 ? ClipContext.Block.OUTLINE : ClipContext.Block.COLLIDER,
                sensitive >= 2 ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, caster));
        Vec3 reach = hit.getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(world, caster, start, reach,
                caster.getBoundingBox().expandTowards(reach.subtract(start)).inflate(1.0),
                e -> e != caster && e.isAlive() && e instanceof LivingEntity);
        if (entityHit != null) {
            hit = entityHit;
        }
        send(world, context, start, hit.getLocation());
        if (hit.getType() == HitResult.Type.MISS) {
            return CastResolveType.FAILURE;
        }
        resolver.onResolveEffect(world, hit);
        return CastResolveType.SUCCESS;
    }

    private void send(Level world, SpellContext context, Vec3 start, Vec3 end) {
        segments.add(new Segment(world, start, end));
    }
}
